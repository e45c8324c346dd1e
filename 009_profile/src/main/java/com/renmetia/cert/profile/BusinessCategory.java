package com.renmetia.cert.profile;

/**
 * Values of the subject's businessCategory (2.5.4.15) for EV certificates.
 */
public enum BusinessCategory {
	GOV_ENTITY("Government Entity");

	private final String value;

	BusinessCategory(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
