/*
 * Unchecked exception without message or cause, identified only by its class.
 */
package com.renmetia.centralizados.error;

public class NullTokenException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public NullTokenException() {
		super();
	}
}
