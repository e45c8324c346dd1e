/*
 * Unchecked error whose message is always ERR_WRITE_NOT_SUPPORTED, with an optional cause.
 */
package com.renmetia.cryptotoken.api.tkmanager.exception;

public class WriteNotSupportedException extends RuntimeException {

	public WriteNotSupportedException() {
		this(null);
	}

	public WriteNotSupportedException(Throwable e) {
		super("ERR_WRITE_NOT_SUPPORTED", e);
	}

}
