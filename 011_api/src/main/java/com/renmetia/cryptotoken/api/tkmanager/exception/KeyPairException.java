/*
 * Unchecked key-pair error; the no-argument and cause-only constructors use ERR_KEY_PAIR, and the
 * others use the caller's message.
 */
package com.renmetia.cryptotoken.api.tkmanager.exception;

public class KeyPairException extends RuntimeException {

	public KeyPairException() {
		this((Throwable)null);
	}

	public KeyPairException(String msg) {
		super(msg);
	}

	public KeyPairException(String msg, Throwable e) {
		super(msg, e);
	}

	public KeyPairException(Throwable e) {
		super("ERR_KEY_PAIR", e);
	}
	
}
