/*
 * Unchecked login error; the no-argument and cause-only constructors use ERR_LOGIN, and the others
 * use the caller's message.
 */
package com.renmetia.cryptotoken.api.tkmanager.exception;

public class ANFLoginException extends RuntimeException {

	public ANFLoginException() {
		this((Throwable)null);
	}

	public ANFLoginException(String msg) {
		super(msg);
	}

	public ANFLoginException(String msg, Throwable e) {
		super(msg, e);
	}

	public ANFLoginException(Throwable e) {
		super("ERR_LOGIN", e);
	}

}
