package com.renmetia.cryptotoken.utils;

/**
 * Informacion adicional de una firma S/MIME tomada de la descripcion de su parte MIME.
 * Formas: null, "S/MIME Cryptographic Signature", "serial|deviceType|mention" y
 * "serial|C|ST|O|OU|CIF|CN|issuerCN|ocspSerial|from|to|hora|deviceType|mention".
 */
public class AdditionalSignatureInformation {

	private static final int HORA_OCSP = 11;

	private static final int FIELDS = 14;

	private String horaOCSP = "";

	public AdditionalSignatureInformation(String description) {
		if (description == null) {
			return;
		}
		String[] fields = description.split("\\|", -1);
		if (fields.length >= FIELDS) {
			horaOCSP = fields[HORA_OCSP].trim();
		}
	}

	public String getHoraOCSP() {
		return horaOCSP;
	}
}
