/*
 * Unchecked error for a failed PKCS#10 creation, always with the message ERR_PKCS10_CREATION and
 * an optional cause.
 */
package com.renmetia.cryptotoken.api.tkmanager.exception;

public class PKCS10CreationException extends RuntimeException {
	
	private static final long serialVersionUID = 1L;

	public PKCS10CreationException(Throwable cause) {
		super("ERR_PKCS10_CREATION", cause);
	}

	public PKCS10CreationException() {
		this(null);
	}

}
