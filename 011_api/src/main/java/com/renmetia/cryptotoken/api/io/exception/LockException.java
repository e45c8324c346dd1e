/*
 * Unchecked locking error; the no-argument and cause-only constructors give the message
 * ERR_SYNC_LOCKING.
 */
package com.renmetia.cryptotoken.api.io.exception;

public class LockException extends RuntimeException {

	public LockException() {
		this((Throwable) null);
	}
	
	public LockException(String msg) {
		super(msg);
	}

	public LockException(Throwable e) {
		super("ERR_SYNC_LOCKING", e);
	}


}
