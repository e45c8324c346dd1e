/*
 * Identification types with one-letter codes and a shared OID.
 */
package com.renmetia.ws.ar.enums;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Tipos de identificación del solicitante.
 */
public enum IdentificationType {


	FISICA("A"), DISTANCIA("B"), CERTIFICADO("C"), NOTARIAL("D");

	public static final String OID = "1.3.6.1.4.1.18332.1";

	private String type;

	private IdentificationType(String type) {
		this.type = type;
	}

	/**
	 * Builds the letter, a dash and today's date as ddMMyyyy, so NOTARIAL gives "D-" followed by
	 * eight digits.
	 */
	public String value() {
		return type + "-" + new SimpleDateFormat("ddMMyyyy").format(new Date());
	}

}
