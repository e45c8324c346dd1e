package com.renmetia.cert.profile.attributes.encoding;

import org.bouncycastle.asn1.DERIA5String;

public class IA5StringEncoding {

	/**
	 * @return true si el valor se puede codificar como IA5String (ASCII de 7 bits)
	 */
	public static boolean validate(String value) {
		return DERIA5String.isIA5String(value);
	}
}
