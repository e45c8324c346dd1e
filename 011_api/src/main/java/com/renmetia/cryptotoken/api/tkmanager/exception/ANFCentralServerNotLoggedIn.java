/*
 * Unchecked error with the fixed message ERR_NOT_LOGGEDIN_LOCAL_SERVER.
 */
package com.renmetia.cryptotoken.api.tkmanager.exception;

public class ANFCentralServerNotLoggedIn extends RuntimeException {

	public ANFCentralServerNotLoggedIn() {
		this(null);
	}

	public ANFCentralServerNotLoggedIn(Throwable e) {
		super("ERR_NOT_LOGGEDIN_LOCAL_SERVER");
	}

}
