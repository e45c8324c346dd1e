/*
 * Unchecked signing error that appends the cause's message, so a cause saying "timeout" gives
 * "ERR_SIGNATURE:timeout"; with no cause the message is ERR_SIGNATURE.
 */
package com.renmetia.cryptotoken.api.sign.exception;

public class ANFSignatureException extends RuntimeException {

	public ANFSignatureException() {
		this(null);
	}

	public ANFSignatureException(Throwable e) {
		super("ERR_SIGNATURE" + (e != null ? ":" + e.getMessage() : ""), e);
	}

}
