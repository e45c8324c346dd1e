/*
 * Unchecked tray icon error; the no-argument and cause-only constructors use ERR_TRAY_ICON, and
 * the others use the caller's message.
 */
package com.renmetia.cryptotoken.api.tkmanager.exception;

public class TrayIconException extends RuntimeException {

	public TrayIconException() {
		this((Throwable) null);
	}

	public TrayIconException(String msg) {
		super(msg);
	}

	public TrayIconException(String msg, Throwable e) {
		super(msg, e);
	}

	public TrayIconException(Throwable e) {
		super("ERR_TRAY_ICON", e);
	}

}
