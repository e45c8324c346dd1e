/*
 * Unchecked error with the fixed message ERR_NO_PIN and no cause.
 */
package com.renmetia.cryptotoken.api.tkmanager.exception;

public class NOPINException extends RuntimeException {
	
	private static final long serialVersionUID = 1L;

	public NOPINException() {
		super("ERR_NO_PIN");
	}

}
