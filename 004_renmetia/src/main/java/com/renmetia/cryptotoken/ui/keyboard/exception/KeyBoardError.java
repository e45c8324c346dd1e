/*
 * Unchecked exception for keyboard failures that falls back to the fixed "ERR_KEYBOARD_ERROR"
 * message when none is supplied.
 */
package com.renmetia.cryptotoken.ui.keyboard.exception;

public class KeyBoardError extends RuntimeException {

	private static String msg = "ERR_KEYBOARD_ERROR";

	public KeyBoardError() {
		super(msg);
	}

	public KeyBoardError(String message, Throwable cause) {
		super(message, cause);
	}

	public KeyBoardError(String message) {
		super(message);
	}

	public KeyBoardError(Throwable cause) {
		this(msg, cause);
	}

}
