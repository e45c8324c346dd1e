/*
 * Unchecked key-store error; constructors without a message use ERR_KEYSTORE, and the cast in the
 * no-argument one selects the Throwable overload.
 */
package com.renmetia.cryptotoken.api.tkmanager.exception;

public class ANFKeyStoreException extends RuntimeException {

	public ANFKeyStoreException() {
		this((Throwable)null);
	}

	public ANFKeyStoreException(String msg) {
		super(msg);
	}

	public ANFKeyStoreException(String msg, Throwable e) {
		super(msg, e);
	}

	public ANFKeyStoreException(Throwable e) {
		super("ERR_KEYSTORE", e);
	}

}
