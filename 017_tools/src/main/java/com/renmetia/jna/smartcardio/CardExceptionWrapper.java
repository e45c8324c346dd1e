/*
 * Checked exception that only wraps another throwable as its cause and adds no message of its own.
 */
package com.renmetia.jna.smartcardio;

public class CardExceptionWrapper extends Exception {

	private static final long serialVersionUID = 1L;

	public CardExceptionWrapper(Throwable e) {
		super(e);
	}

}
