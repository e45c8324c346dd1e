package com.renmetia.cert.validation.client.response;

/**
 * Pairs a level string with an info string, both null until set.
 */
public class CertValidationMessage {

	private String level;
	private String info;

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}
}
