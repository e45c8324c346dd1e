/*
 * Carries one localizator string on top of BasicRequest; the no-argument constructor plus setter
 * let it be filled field by field.
 */
package com.renmetia.cert.client.request;

import com.renmetia.oauth.json.BasicRequest;

public class LocalizatorRequest extends BasicRequest {

	private String localizator;

	public LocalizatorRequest() {}

	public LocalizatorRequest(String localizator) {
		this.localizator = localizator;
	}

	public String getLocalizator() {
		return localizator;
	}

	public void setLocalizator(String localizator) {
		this.localizator = localizator;
	}
}
