package com.renmetia.pkcs10.exception;

/**
 * Exception raised on problems with the
 * PublicKey instance derived from the PKCS10 request
 *
 */
public class PKCS10PublicKeyException extends RuntimeException {
	
	public PKCS10PublicKeyException() {
		// Casting null picks the Throwable overload, giving the message ERR_PKCS10_PUBLIC_KEY and
		// no cause.
		this((Throwable)null);
	}
	
	public PKCS10PublicKeyException(String string) {
		super(string);
	}

	public PKCS10PublicKeyException(String string, Throwable e) {
		super(string, e);
	}
	
	public PKCS10PublicKeyException(Throwable t) {
		super("ERR_PKCS10_PUBLIC_KEY", t);
	}
}
