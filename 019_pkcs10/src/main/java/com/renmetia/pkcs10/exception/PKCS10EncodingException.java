/*
 * Unchecked error for failures while producing a request's DER bytes. The cause-only constructor
 * uses a fixed message code.
 */
package com.renmetia.pkcs10.exception;

public class PKCS10EncodingException extends RuntimeException {
	
	public PKCS10EncodingException() {
		this((Throwable)null);
	}
	
	public PKCS10EncodingException(String string) {
		super(string);
	}

	public PKCS10EncodingException(String string, Throwable e) {
		super(string, e);
	}
	
	public PKCS10EncodingException(Throwable t) {
		super("ERR_PKCS10_ENCODED", t);
	}
}
