/*
 * Unchecked error whose message is always ERR_SELF_SIGNED_CERTIFICATE, optionally wrapping a
 * cause.
 */
package com.renmetia.cryptotoken.api.sign.exception;

public class SelfSignedCertificateException extends RuntimeException {
	
	public SelfSignedCertificateException() {
		this(null);
	}

	public SelfSignedCertificateException(Throwable e) {
		super("ERR_SELF_SIGNED_CERTIFICATE", e);
	}


}
