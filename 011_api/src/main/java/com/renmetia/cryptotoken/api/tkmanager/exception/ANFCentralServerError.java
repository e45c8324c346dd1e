/*
 * Unchecked server error; every constructor reaches the two-argument one, so "timeout" becomes
 * "ERR_SERVER_ERROR:timeout" and null gives the bare code.
 */
package com.renmetia.cryptotoken.api.tkmanager.exception;

public class ANFCentralServerError extends RuntimeException {

	public ANFCentralServerError() {
		this(null, null);
	}

	public ANFCentralServerError(String msg) {
		this(msg, null);
	}

	public ANFCentralServerError(String msg, Throwable e) {
		super("ERR_SERVER_ERROR" + (msg != null ? ":" + msg : ""), e);
	}

}
