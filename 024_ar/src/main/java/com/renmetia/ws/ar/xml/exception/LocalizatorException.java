package com.renmetia.ws.ar.xml.exception;

/**
 * Se señala una excepción en la búsqueda a través del Localizador.
 */
public class LocalizatorException extends RuntimeException {

	/**
	 * Unchecked, so lookups can throw it without a throws clause. The fixed version ID keeps the
	 * serialized form stable.
	 */
	private static final long serialVersionUID = 1L;

	public LocalizatorException() {
		super();
	}

	/**
	 * @param message		El mensaje detallado. El detalle es guardado para una recuperación
	 * 						usando el método {@link #getMessage()}.
	 * @param cause			La causa. (Un null es permitido y valido, pero indica que la causa
	 * 						es inexistente o desconocida.)
	 * @param enableSuppression Si la supresión este activa o desactiva.
	 * @param writableStackTrace Si la pila assegurada ha de ser escribible o no.
	 */
	public LocalizatorException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		// False for writableStackTrace skips capturing the stack. False for enableSuppression
		// drops suppressed exceptions added later.
		super(message, cause, enableSuppression, writableStackTrace);
	}

	/**
	 * @param message		El mensaje detallado. El detalle es guardado para una recuperación
	 * 						usando el método {@link #getMessage()}.
	 * @param cause			La causa. (Un null es permitido y valido, pero indica que la causa
	 * 						es inexistente o desconocida.)
	 */
	public LocalizatorException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * @param message		El mensaje detallado. El detalle es guardado para una recuperación
	 * 						usando el método {@link #getMessage()}.
	 */
	public LocalizatorException(String message) {
		super(message);
	}

	/**
	 * @param cause			La causa. (Un null es permitido y valido, pero indica que la causa
	 * 						es inexistente o desconocida.)
	 */
	public LocalizatorException(Throwable cause) {
		// The message becomes cause.toString(), or null when cause is null.
		super(cause);
	}

}
