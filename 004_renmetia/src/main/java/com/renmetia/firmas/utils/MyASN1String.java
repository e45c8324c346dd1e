/*
 * Adapts a mutable Java string to Bouncy Castle's ASN1String interface; getString returns the last
 * value set.
 */
package com.renmetia.firmas.utils;

import org.bouncycastle.asn1.ASN1String;

public class MyASN1String implements ASN1String {

	private String value;

	
	public MyASN1String(String value) {
		this.value = value;
	}

	public void setString(String val) {
		value = val;
	}

	@Override
	public String getString() {
		return value;
	}

}
