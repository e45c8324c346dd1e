/*
 * Fixed-message NullPointerException; Client logs it, without throwing, when arguments are null.
 */
package com.renmetia.ws.credential.client.exception;

public class ExceptionNullParamsMessage extends NullPointerException {

	public ExceptionNullParamsMessage() {
		super("There are some nulls params please check it");
	}

}
