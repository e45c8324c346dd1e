/*
 * Request with an OTP and a serial, created empty and filled only through setters.
 */
package com.renmetia.ws.credential.client.model;

public class OtpRequest {

	private String otp;
	private String serial;

	public OtpRequest() {
	}

	public void setOtp(String otp) {
		this.otp = otp;
	}

	public void setSerial(String serial) {
		this.serial = serial;
	}
}
