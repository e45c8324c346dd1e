/*
 * Unchecked error for an invalid certificate credential.
 */
package com.renmetia.cryptotoken.api.sign.exception;

public class CertificateCredentialException extends RuntimeException {

	public CertificateCredentialException() {
		this(null, null);
	}

	public CertificateCredentialException(String msg) {
		// Uses the message as given, without the ERR_CERTIFICATE_CREDENTIAL_INVALID prefix.
		super(msg, null);
	}

	public CertificateCredentialException(String msg, Throwable e) {
		// The message "expired" gives "ERR_CERTIFICATE_CREDENTIAL_INVALID:expired", and null gives
		// the bare code.
		super("ERR_CERTIFICATE_CREDENTIAL_INVALID" + (msg != null ? ":" + msg : ""), e);
	}

}
