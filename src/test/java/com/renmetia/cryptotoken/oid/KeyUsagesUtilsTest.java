/*
 * Checks that key usage literals map to their X.509 key usage bits and that several literals
 * combine into one OR'ed value. It also checks that an unknown literal gives digital signature.
 */
package com.renmetia.cryptotoken.oid;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Set;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.jupiter.api.Test;

class KeyUsagesUtilsTest {

	@Test
	void literalsMapToTheX509KeyUsageBits() {
		Set<Integer> values = KeyUsagesUtils.getKeyUsagesValues(Set.of(
				KeyUsagesUtils.DIGITAL_SIGNATURE_KEY_USAGE_LITERAL, KeyUsagesUtils.NON_REPUDIATION_KEY_USAGE_LITERAL,
				KeyUsagesUtils.KEY_ENCIPHERMENT_KEY_USAGE_LITERAL, KeyUsagesUtils.DECIPHER_ONLY_KEY_USAGE_LITERAL));
		// The expected value ORs BouncyCastle's KeyUsage bit constants, so a literal mapped to the
		// wrong bit changes the result.
		assertEquals(KeyUsage.digitalSignature | KeyUsage.nonRepudiation | KeyUsage.keyEncipherment | KeyUsage.decipherOnly,
				KeyUsagesUtils.getKeyUsageIDs(values));
	}

	@Test
	void unknownLiteralFallsBackToDigitalSignature() {
		assertEquals(KeyUsage.digitalSignature,
				KeyUsagesUtils.getKeyUsageIDs(KeyUsagesUtils.getKeyUsagesValues(Set.of("desconocido"))));
	}
}
