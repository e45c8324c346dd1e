package com.renmetia.timestamp.exception;

/**
 * Excepcion lanzada al respuesta recibida de la TSU no es correcta
 */
public class TSUException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public TSUException() {
		super("ERR_NO_TSU_RESPONSE");
	}

	public TSUException(final String err) {
		// The detail goes after a colon, so every message still starts with the same key.
		super("ERR_NO_TSU_RESPONSE:" + err);
	}

	public TSUException(final Throwable e) {
		super("ERR_NO_TSU_RESPONSE", e);
	}

}
