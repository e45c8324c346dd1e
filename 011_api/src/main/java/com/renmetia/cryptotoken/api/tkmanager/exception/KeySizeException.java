/*
 * Prefixes the message, so "1024" becomes "ERR_KEY_SIZE:1024".
 */
package com.renmetia.cryptotoken.api.tkmanager.exception;

public class KeySizeException extends RuntimeException {

	public KeySizeException(String msg) {
		super("ERR_KEY_SIZE:" + msg);
	}
	
}
