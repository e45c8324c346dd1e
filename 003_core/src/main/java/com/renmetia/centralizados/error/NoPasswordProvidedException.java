/*
 * Unchecked exception without message or cause, recognised by its type alone.
 */
package com.renmetia.centralizados.error;

public class NoPasswordProvidedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public NoPasswordProvidedException() {
		super();
	}
}
