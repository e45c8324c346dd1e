/*
 * Unchecked error with the fixed message ERR_NO_SIGN_CERT_FOUND and no cause.
 */
package com.renmetia.cryptotoken.api.sign.exception;

public class NoSigningCertFoundInChain extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public NoSigningCertFoundInChain() {
		super("ERR_NO_SIGN_CERT_FOUND");
	}
		
}
