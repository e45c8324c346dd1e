/*
 * Unchecked error with the fixed message PIN_NOT_INITIALIZED and no cause.
 */
package com.renmetia.cryptotoken.api.tkmanager.exception;

public class PINNotInitialized extends RuntimeException {
	
	private static final long serialVersionUID = 1L;

	public PINNotInitialized() {
		super("PIN_NOT_INITIALIZED");
	}

}
