/*
 * Unchecked certificate utility error; the no-argument and cause-only constructors use
 * ERR_WINDOWS_CERT_UTIL, and the others use the caller's message.
 */
package com.renmetia.cryptotoken.api.tkmanager.exception;

public class WindowsCertUtilException extends RuntimeException {

	public WindowsCertUtilException() {
		// The cast selects the Throwable overload over the String one.
		this((Throwable) null);
	}

	public WindowsCertUtilException(String msg) {
		super(msg);
	}

	public WindowsCertUtilException(String msg, Throwable e) {
		super(msg, e);
	}

	public WindowsCertUtilException(Throwable e) {
		super("ERR_WINDOWS_CERT_UTIL", e);
	}

}
