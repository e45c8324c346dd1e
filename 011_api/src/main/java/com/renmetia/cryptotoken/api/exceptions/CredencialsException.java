/*
 * Unchecked credentials error; the constructors given only a cause use ERR_CREDENTIALS as the
 * message.
 */
package com.renmetia.cryptotoken.api.exceptions;

public class CredencialsException extends RuntimeException {

	public CredencialsException() {
		// The cast picks the Throwable overload over the String one, so the message is
		// ERR_CREDENTIALS and there is no cause.
		this((Throwable) null);
	}

	public CredencialsException(String msg) {
		super(msg);
	}

	public CredencialsException(String msg, Throwable e) {
		super(msg, e);
	}

	public CredencialsException(Throwable e) {
		super("ERR_CREDENTIALS", e);
	}


}
