/*
 * Unchecked error for a missing user certificate, always with the message
 * ERR_USER_CERT_NOT_PRESENT.
 */
package com.renmetia.cryptotoken.api.tkmanager.exception;

public class ANFCertificateNotPresent extends RuntimeException {

	public ANFCertificateNotPresent() {
		this(null);
	}

	public ANFCertificateNotPresent(Throwable e) {
		super("ERR_USER_CERT_NOT_PRESENT", e);
	}

}
