/*
 * Generic envelope that exposes a single response value of type T.
 */
package com.renmetia.oauth.json;

public class ResponseWrapper<T> {

	T response;

	public ResponseWrapper() {}

	public T getResponse() {
		return response;
	}
}
