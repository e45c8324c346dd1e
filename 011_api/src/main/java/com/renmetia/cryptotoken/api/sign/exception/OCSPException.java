/*
 * Unchecked OCSP validation error; two-argument messages get a prefix, so "revoked" becomes
 * "ERR_OCSP_VALIDATION:revoked".
 */
package com.renmetia.cryptotoken.api.sign.exception;

public class OCSPException extends RuntimeException {

	public OCSPException() {
		this(null, null);
	}

	public OCSPException(String msg) {
		super(msg, null);
	}

	public OCSPException(String msg, Throwable e) {
		super("ERR_OCSP_VALIDATION" + (msg != null ? ":" + msg : ""), e);
	}

}
