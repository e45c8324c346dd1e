/*
 * Request holding only a serial, set once in the constructor.
 */
package com.renmetia.ws.credential.client.model;

public class Send2FARequest {

	private String serial;

	public Send2FARequest(String serial) {
		this.serial = serial;
	}
}
