/*
 * Unchecked exception carrying no message or cause, only its type.
 */
package com.renmetia.centralizados.error;

public class ParseClientSideException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ParseClientSideException() {
		super();
	}
}
