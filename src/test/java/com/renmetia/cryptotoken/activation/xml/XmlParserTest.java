/*
 * Checks that XmlParser keeps a valid RSA key length and replaces lengths below 2048, or not a
 * multiple of 512, with 2048. It also checks that a SHA-1 signature algorithm is rejected with
 * ParseXmlError.
 */
package com.renmetia.cryptotoken.activation.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.renmetia.cryptotoken.activation.exception.ParseXmlError;

import org.junit.jupiter.api.Test;

class XmlParserTest {

	/**
	 * Builds a minimal application form with one key element and one attribute; only the key
	 * length and the algorithm vary between tests.
	 */
	private static String form(int keyLength, String algorithm) {
		return "<ApplicationForm><Applicant><key><KeyLength>" + keyLength + "</KeyLength><Algorithm>" + algorithm
				+ "</Algorithm></key><Attributes><Attribute><AttributeType>2.5.4.6</AttributeType>"
				+ "<AttributeValue>ES</AttributeValue></Attribute></Attributes></Applicant></ApplicationForm>";
	}

	private static int keyLength(String xml) {
		return new XmlParser().parseXml(xml).getKey().getKeyLength();
	}

	@Test
	void validKeyLengthIsKept() {
		assertEquals(4096, keyLength(form(4096, "SHA256withRSA")));
	}

	@Test
	void keyBelow2048FallsBackTo2048() {
		assertEquals(2048, keyLength(form(1024, "SHA256withRSA")));
	}

	@Test
	void keyNotMultipleOf512FallsBackTo2048() {
		// 2816 is above 2048, but 2816 / 512 = 5.5, so the multiple-of-512 rule alone forces the
		// fallback.
		assertEquals(2048, keyLength(form(2816, "SHA256withRSA")));
	}

	@Test
	void sha1AlgorithmIsRejected() {
		assertThrows(ParseXmlError.class, () -> new XmlParser().parseXml(form(2048, "SHA1withRSA")));
	}
}
