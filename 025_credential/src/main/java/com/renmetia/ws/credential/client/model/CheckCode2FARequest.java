/*
 * Request pairing a serial with an int code, both set only by the constructor.
 */
package com.renmetia.ws.credential.client.model;

public class CheckCode2FARequest {

	private String serial;
	private int code;

	public CheckCode2FARequest(String serial, int code) {
		this.serial = serial;
		this.code = code;
	}
}
