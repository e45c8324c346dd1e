/*
 * Unchecked exception; the second constructor wraps the causing exception so its stack trace is
 * kept.
 */
package com.renmetia.centralizados.error;

public class NullResponseServerException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public NullResponseServerException() {
		super();
	}

	public NullResponseServerException(Exception cause) {
		super(cause);
	}
}
