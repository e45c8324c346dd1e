/*
 * Unchecked exception that carries another throwable as its cause, with no message.
 */
package com.renmetia.oauth.json.exception;

public class JsonException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public JsonException(Throwable cause) {
		super(cause);
	}
}
