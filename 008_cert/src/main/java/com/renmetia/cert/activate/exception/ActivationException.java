/*
 * Unchecked exception that always carries both a message and a cause.
 */
package com.renmetia.cert.activate.exception;

public class ActivationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ActivationException(String message, Throwable cause) {
		super(message, cause);
	}
}
