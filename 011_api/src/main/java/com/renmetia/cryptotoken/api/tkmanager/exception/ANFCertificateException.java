/*
 * Unchecked certificate error; the no-argument and cause-only constructors use ERR_CERTIFICATE,
 * and the others use the caller's message.
 */
package com.renmetia.cryptotoken.api.tkmanager.exception;

public class ANFCertificateException extends RuntimeException {

	public ANFCertificateException() {
		// The cast selects the Throwable overload.
		this((Throwable)null);
	}

	public ANFCertificateException(String msg) {
		super(msg);
	}

	public ANFCertificateException(String msg, Throwable e) {
		super(msg, e);
	}

	public ANFCertificateException(Throwable e) {
		super("ERR_CERTIFICATE", e);
	}

}
