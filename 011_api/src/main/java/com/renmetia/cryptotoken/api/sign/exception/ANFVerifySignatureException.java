/*
 * Unchecked verification error; the no-argument and cause-only constructors use
 * ERR_VERIFY_SIGNATURE, and the String one uses its message as given.
 */
package com.renmetia.cryptotoken.api.sign.exception;

public class ANFVerifySignatureException extends RuntimeException {

	public ANFVerifySignatureException() {
		this((Throwable) null);
	}

	public ANFVerifySignatureException(String message) {
		super(message);
	}
	
	public ANFVerifySignatureException(Throwable e) {
		super("ERR_VERIFY_SIGNATURE", e);
	}

}
