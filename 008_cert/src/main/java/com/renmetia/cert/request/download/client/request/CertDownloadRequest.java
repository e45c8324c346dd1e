/*
 * Carries a localizator and a PIN together on top of BasicRequest; either constructor may be used,
 * and both fields stay null until set when built empty.
 */
package com.renmetia.cert.request.download.client.request;

import com.renmetia.oauth.json.BasicRequest;

public class CertDownloadRequest extends BasicRequest {

	private String localizator;
	private String pin;

	public CertDownloadRequest() {}

	public CertDownloadRequest(String localizator, String pin) {
		this.localizator = localizator;
		this.pin = pin;
	}

	public String getLocalizator() {
		return localizator;
	}

	public void setLocalizator(String localizator) {
		this.localizator = localizator;
	}

	public String getPin() {
		return pin;
	}

	public void setPin(String pin) {
		this.pin = pin;
	}
}
