/*
 * Unchecked wrapper, with a fixed message code, for failures while building or parsing a PKCS#10
 * request.
 */
package com.renmetia.pkcs10.exception;

public class PKCS10CreationException extends RuntimeException {
	
	private static final long serialVersionUID = 1L;
	
	public PKCS10CreationException(Throwable t) {
		super("ERR_PKCS10_CREATION", t);
	}
	
	public PKCS10CreationException() {
		this(null);
	}
}
