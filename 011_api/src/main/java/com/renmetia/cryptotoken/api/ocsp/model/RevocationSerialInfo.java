/*
 * Exposes a single serial string through a read-only getter.
 */
package com.renmetia.cryptotoken.api.ocsp.model;

public class RevocationSerialInfo {

	private String serial;

	public String getSerial() {
		return serial;
	}

}
