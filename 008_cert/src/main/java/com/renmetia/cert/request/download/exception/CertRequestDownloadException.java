/*
 * Unchecked error raised when a certificate request cannot be downloaded.
 */
package com.renmetia.cert.request.download.exception;

public class CertRequestDownloadException extends RuntimeException {

	
	public CertRequestDownloadException() {
		// Delegates to the Throwable constructor, so the message becomes ERR_DOWNLOAD and the
		// cause is null.
		this((Throwable)null);
	}
	
	public CertRequestDownloadException(String msg) {
		super(msg);
	}
	
	public CertRequestDownloadException(String msg, Throwable e) {
		super(msg,e);
	}
	
	public CertRequestDownloadException(Throwable e) {
		super("ERR_DOWNLOAD", e);
	}
	
	
}
