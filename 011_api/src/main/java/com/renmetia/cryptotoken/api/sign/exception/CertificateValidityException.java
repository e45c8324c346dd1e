/*
 * Unchecked date-validity error; both constructors use the message ERR_CERTIFICATE_DATE_VALIDITY,
 * and the cause is optional.
 */
package com.renmetia.cryptotoken.api.sign.exception;

public class CertificateValidityException extends RuntimeException {
	
	public CertificateValidityException() {
		this(null);
	}

	public CertificateValidityException(Throwable e) {
		super("ERR_CERTIFICATE_DATE_VALIDITY", e);
	}


}
