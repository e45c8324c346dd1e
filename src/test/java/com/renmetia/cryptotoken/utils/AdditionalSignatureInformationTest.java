/*
 * Checks that AdditionalSignatureInformation gives the OCSP hour from a full pipe-separated
 * description, and an empty string for null, for plain text and for a description with only three
 * fields.
 */
package com.renmetia.cryptotoken.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class AdditionalSignatureInformationTest {

	@Test
	void fullDescriptionCarriesTheOcspHour() {
		// The expected hour is the twelfth of the fourteen fields.
		String description = "0A1B|ES|Madrid|ANF AC|OCSP|G63287510|OCSP Responder|ANF Issuing CA|7F2A|2026-01-01 00:00:00|2027-01-01 00:00:00|2026-12-10 21:00:00|PFX|mencion";

		assertEquals("2026-12-10 21:00:00", new AdditionalSignatureInformation(description).getHoraOCSP());
	}

	@Test
	void descriptionsWithoutOcspHaveNoHour() {
		assertEquals("", new AdditionalSignatureInformation(null).getHoraOCSP());
		assertEquals("", new AdditionalSignatureInformation("S/MIME Cryptographic Signature").getHoraOCSP());
		assertEquals("", new AdditionalSignatureInformation("0A1B|PFX|mencion").getHoraOCSP());
	}
}
