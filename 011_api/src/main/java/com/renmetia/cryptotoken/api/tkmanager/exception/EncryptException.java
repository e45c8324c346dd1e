/*
 * Unchecked exception that keeps a message together with the underlying cause.
 */
package com.renmetia.cryptotoken.api.tkmanager.exception;

public class EncryptException extends RuntimeException {

	public EncryptException(String msg, Throwable e) {
		super(msg, e);
	}

}
