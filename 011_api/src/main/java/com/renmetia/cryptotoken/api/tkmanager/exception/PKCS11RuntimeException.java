/*
 * Copies the message and the cause of e, not e itself; a null e throws NullPointerException.
 */
package com.renmetia.cryptotoken.api.tkmanager.exception;

public class PKCS11RuntimeException extends RuntimeException {
	
	private static final long serialVersionUID = 1L;

	public PKCS11RuntimeException(Throwable e) {
		super(e.getMessage(), e.getCause());
	}

}
