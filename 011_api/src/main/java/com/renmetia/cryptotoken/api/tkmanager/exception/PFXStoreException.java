/*
 * Unchecked PFX store error; the no-argument and cause-only constructors use ERR_PFX_STORE, and
 * the others use the caller's message.
 */
package com.renmetia.cryptotoken.api.tkmanager.exception;

public class PFXStoreException extends RuntimeException {

	public PFXStoreException() {
		this((Throwable)null);
	}

	public PFXStoreException(String msg) {
		super(msg);
	}
	
	public PFXStoreException(Throwable e) {
		super("ERR_PFX_STORE", e);
	}

	public PFXStoreException(String msg, Throwable e) {
		super(msg, e);
	}
	
}
