/*
 * Unchecked OCSP error; constructors without a message, including the no-argument one, use
 * ERR_OCSP_ERROR, with or without a cause.
 */
package com.renmetia.cryptotoken.api.ocsp.exception;

public class ANFOcspException extends RuntimeException {

	public ANFOcspException() {
		this("ERR_OCSP_ERROR", (Throwable) null);
	}

	public ANFOcspException(String msg) {
		super(msg);
	}

	public ANFOcspException(String msg, Throwable e) {
		super(msg, e);
	}

	public ANFOcspException(Throwable e) {
		super("ERR_OCSP_ERROR", e);
	}


}
