/*
 * Unchecked exception whose message defaults to the code ERR_SIGNATURE_NOT_DETECTED. Constructors
 * that are given a message use it instead.
 */
package com.renmetia.cryptotoken.sign.validation.exception;

public class SignatureNotDetectedException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public SignatureNotDetectedException() {
		this("ERR_SIGNATURE_NOT_DETECTED");
	}

	public SignatureNotDetectedException(String msg) {
		super(msg);
	}

	public SignatureNotDetectedException(String msg, Throwable e) {
		super(msg, e);
	}

	/**
	 * Keeps the code as the message and attaches the cause.
	 */
	public SignatureNotDetectedException(Throwable e) {
		super("ERR_SIGNATURE_NOT_DETECTED", e);
	}
}
