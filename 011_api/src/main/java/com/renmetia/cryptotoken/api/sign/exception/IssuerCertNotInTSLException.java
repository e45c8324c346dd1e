/*
 * Unchecked error whose message is always ERR_ISSUER_NOT_IN_TSL; the cause is optional.
 */
package com.renmetia.cryptotoken.api.sign.exception;

public class IssuerCertNotInTSLException extends RuntimeException {
	
	public IssuerCertNotInTSLException() {
		this(null);
	}

	public IssuerCertNotInTSLException(Throwable e) {
		super("ERR_ISSUER_NOT_IN_TSL", e);
	}


}
