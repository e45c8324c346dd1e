package com.renmetia.cert.profile.attributes.encoding;

import org.bouncycastle.asn1.DERPrintableString;

public class PrintableStringEncoding {

	/**
	 * @return true si el valor se puede codificar como PrintableString
	 *         (A..Z a..z 0..9 ' ( ) + , - . / : = ? y espacio)
	 */
	public static boolean validate(String value) {
		return DERPrintableString.isPrintableString(value);
	}
}
