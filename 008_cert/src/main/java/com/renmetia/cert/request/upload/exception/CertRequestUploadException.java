/*
 * Unchecked error for a failed upload, carrying the code ERR_SSL_REQUEST_UPLOAD.
 */
package com.renmetia.cert.request.upload.exception;

public class CertRequestUploadException extends RuntimeException{

	
	private static final long serialVersionUID = 1L;

	
	public CertRequestUploadException() {
		// Resolves to the Throwable constructor, which leaves the cause null.
		this(null);
	}
	
	public CertRequestUploadException(Throwable cause) {
		super("ERR_SSL_REQUEST_UPLOAD",cause);
	}

}
