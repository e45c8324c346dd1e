/*
 * Unchecked exception raised by the client implementations, so methods such as login and createQr
 * can fail without declaring a throws clause. The password client passes the server's error id, or
 * a composed message, as the text.
 */
package anf.centralizados.client.client.error;

public class CentralClientError extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public CentralClientError() {
		super();
	}

	/**
	 * Exposes the full RuntimeException constructor so callers can turn off suppression or
	 * stack-trace capture.
	 */
	public CentralClientError(final String message, final Throwable cause, final boolean enableSuppression,
			final boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

	public CentralClientError(final String message, final Throwable cause) {
		super(message, cause);
	}

	public CentralClientError(final String message) {
		super(message);
	}

	public CentralClientError(final Throwable cause) {
		super(cause);
	}
}
