package com.renmetia.ws.ar.xml.types;

/**
 * Tipos de certificado de una solicitud de la AR ("cert-type" de la petición).
 */
public enum CertificateType {

	PERSONA_FISICA(1, false),
	REP_LEGAL_PJ(2, false),
	REP_LEGAL_SIN_PJ(3, false),
	REP_LEGAL_ADMIN_UNICOS(4, false),
	QSEALC(5, true),
	QSEALC_PSD2(6, true);

	private final int value;
	private final boolean seal;

	private CertificateType(int value, boolean seal) {
		this.value = value;
		this.seal = seal;
	}

	public int getValue() {
		return value;
	}

	/**
	 * @return true si el certificado es un sello electrónico
	 */
	public boolean isSeal() {
		return seal;
	}

	/**
	 * @return true si el tipo es alguno de los indicados
	 */
	public boolean match(CertificateType... types) {
		for (CertificateType type : types) {
			if (this == type) {
				return true;
			}
		}
		return false;
	}

	public static CertificateType getValue(Integer value) {
		for (CertificateType type : values()) {
			if (value != null && type.value == value) {
				return type;
			}
		}
		return null;
	}
}
