/*
 * Unchecked exception for provider failures; each constructor passes its message and cause to
 * RuntimeException.
 */
package com.renmetia.pkcs11.provider.exception;

public class P11ProviderException extends RuntimeException {
	public P11ProviderException(String message, Throwable cause) {
		super(message, cause);
	}

	public P11ProviderException(String message) {
		super(message);
	}

	public P11ProviderException(Throwable cause) {
		super(cause);
	}
}
