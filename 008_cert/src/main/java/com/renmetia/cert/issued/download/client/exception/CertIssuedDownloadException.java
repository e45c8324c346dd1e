/*
 * Unchecked exception for failed issued-certificate downloads. A cause given without a message
 * gets ERR_ISSUED_CERT_DOWNLOAD as the message.
 */
package com.renmetia.cert.issued.download.client.exception;

public class CertIssuedDownloadException extends RuntimeException{
	
	public CertIssuedDownloadException() {
		// Delegates to the cause constructor, so it also carries ERR_ISSUED_CERT_DOWNLOAD, with a
		// null cause.
		this((Throwable)null);
	}
	
	public CertIssuedDownloadException(String msg) {
		super(msg);
	}
	
	public CertIssuedDownloadException(String msg, Throwable e) {
		super(msg, e);
	}
	
	public CertIssuedDownloadException(Throwable e) {
		super("ERR_ISSUED_CERT_DOWNLOAD", e);
	}

}
