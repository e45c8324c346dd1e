/*
 * Unchecked error thrown when signature verification cannot be carried out, as distinct from the
 * check returning false.
 */
package com.renmetia.pkcs10.exception;

/**
 * Exception raised on problems during PKCS10 signature verification
 *
 */
public class PKCS10SignatureException extends RuntimeException {
	
	public PKCS10SignatureException() {
		this((Throwable)null);
	}
	
	public PKCS10SignatureException(String string) {
		super(string);
	}

	public PKCS10SignatureException(String string, Throwable e) {
		super(string, e);
	}
	
	/**
	 * The cause may be null, and the no-argument constructor passes exactly that.
	 */
	public PKCS10SignatureException(Throwable t) {
		super("ERR_PKCS10_INVALID_SIGNATURE", t);
	}
}
