/*
 * Unchecked exception for certificate download failures; constructors given only a cause use
 * ERR_CERTIFICATE_DOWNLOAD as the message.
 */
package com.renmetia.cryptotoken.download.exception;

public class ANFCertDownloadException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ANFCertDownloadException() {
		// The cast selects the cause constructor rather than the String one.
		this((Throwable) null);
	}

	public ANFCertDownloadException(String msg) {
		super(msg);
	}

	public ANFCertDownloadException(String msg, Throwable e) {
		super(msg,e);
	}

	public ANFCertDownloadException(Throwable e) {
		super("ERR_CERTIFICATE_DOWNLOAD",e);
	}

}
