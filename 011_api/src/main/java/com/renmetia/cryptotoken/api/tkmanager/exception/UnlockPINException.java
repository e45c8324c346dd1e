/*
 * Unchecked PIN unlock error; the no-argument and cause-only constructors use ERR_UNLOCK_PIN, and
 * the others use the caller's message.
 */
package com.renmetia.cryptotoken.api.tkmanager.exception;

public class UnlockPINException extends RuntimeException {

	public UnlockPINException() {
		this((Throwable) null);
	}

	public UnlockPINException(String msg) {
		super(msg);
	}

	public UnlockPINException(String msg, Throwable e) {
		super(msg, e);
	}

	public UnlockPINException(Throwable e) {
		super("ERR_UNLOCK_PIN", e);
	}

}
