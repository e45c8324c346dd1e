/*
 * Unchecked private-key error.
 */
package com.renmetia.cryptotoken.api.tkmanager.exception;

public class ANFPrivateKeyException extends RuntimeException {

	public ANFPrivateKeyException() {
		this((Throwable)null);
	}

	public ANFPrivateKeyException(String msg) {
		super(msg);
	}

	public ANFPrivateKeyException(String msg, Throwable e) {
		super(msg, e);
	}

	/**
	 * Reuses the cause's message when there is one; a null cause or a null message falls back to
	 * ERR_PRIVATE_KEY.
	 */
	public ANFPrivateKeyException(Throwable e) {
		super(
				(e != null && e.getMessage() != null) ? e.getMessage() : "ERR_PRIVATE_KEY"
				, e);
		
	}

}
