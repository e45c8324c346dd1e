/*
 * NullPointerException subtype with a fixed message about missing client options.
 */
package com.renmetia.ws.credential.client.exception;

public class ExceptionClientOptionsNull extends NullPointerException {

	public ExceptionClientOptionsNull() {
		super("Please provide a client options configuration");
	}

}
