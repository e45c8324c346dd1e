/*
 * Pairs each certificate modality with a distinct integer code.
 */
package com.renmetia.ws.ar.enums;

/**
 * Modalidad de emisión del certificado.
 */
public enum CertificateModality {

	PFX_IESA_TEST(1),
	PFX_IESA_PRO(2),
	EXPORTABLE(3),
	CENTRALIZED(4),
	PFX_ECUADOR_TEST(5),
	PFX_ECUADOR_PRO(6),
	QSCD(7),
	SOFTWARE(8);

	private int modality;

	private CertificateModality(int modality) {
		this.modality = modality;

	}

	public int getModality() {
		return modality;
	}

	/**
	 * Scans every constant for a matching code, so get(7) yields QSCD; an unknown code gives null
	 * and a null argument throws on unboxing.
	 */
	public static CertificateModality get(Integer modalidad) {
		CertificateModality result = null;
		CertificateModality[] modals = CertificateModality.values();
		for (int i = 0; i < modals.length; i++) {
			if (modals[i].modality == modalidad.intValue()) {
				result = modals[i];
			}
		}
		return result;
	}

}
