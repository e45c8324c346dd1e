/*
 * Unchecked error with the fixed message ERR_TOKEN_NOT_CONNECTED and no cause.
 */
package com.renmetia.cryptotoken.api.tkmanager.exception;

public class CriticalAccesNotConnected extends RuntimeException {

	public CriticalAccesNotConnected() {
		super("ERR_TOKEN_NOT_CONNECTED");
	}

}
