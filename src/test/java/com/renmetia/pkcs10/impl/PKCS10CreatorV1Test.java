/*
 * Builds one CSR with PKCS10CreatorV1 from a new RSA key pair and a single custom attribute, then
 * reads it back through PKCS10RequestFactory. The untouched CSR must verify and give back its
 * subject, its public key and the attribute value, read as an extension. A copy with one subject
 * byte changed must fail verification.
 */
package com.renmetia.pkcs10.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renmetia.pkcs10.PKCS10Request;
import com.renmetia.pkcs10.PKCS10RequestFactory;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PKCS10CreatorV1Test {

	/**
	 * The custom OID is the one under which the value is written and later looked up among the
	 * extensions.
	 */
	private static final ASN1ObjectIdentifier LOCALIZATOR_OID = new ASN1ObjectIdentifier("1.3.6.1.4.1.18332.19");
	private static KeyPair keyPair;
	/**
	 * The CSR is created once and shared, and the second test alters only a clone of it.
	 */
	private static byte[] csr;

	@BeforeAll
	static void createCsr() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		keyPair = kpg.generateKeyPair();
		// attribute values written as SEQUENCE{oid, value}, not wrapped in a SET, as CSRElementsBuilder does
		DERSet attributes = new DERSet(new DERSequence(
				new ASN1Encodable[] { LOCALIZATOR_OID, new DERUTF8String("LOC-1234") }));
		// The request is signed with SHA256withRSA through the SunRsaSign provider, using the
		// private key of the pair just made.
		csr = new PKCS10CreatorV1().createPKCS10(attributes, "SHA256withRSA",
				new X500Principal("CN=Test User, O=ANF, C=ES"), keyPair.getPublic(), "SunRsaSign", keyPair.getPrivate());
	}

	@Test
	void csrWithNonSetAttributesParsesBackAndVerifies() throws Exception {
		PKCS10Request request = PKCS10RequestFactory.createPKCS10(csr);

		assertTrue(request.verifySignature());
		assertEquals(new X500Name("CN=Test User, O=ANF, C=ES"), request.getSubject());
		assertEquals(keyPair.getPublic(), request.getPublicKey());
		Extension ext = request.getExtensions().getExtension(LOCALIZATOR_OID);
		// The extension octets hold a DER UTF8String, which is parsed and compared as text.
		assertEquals("LOC-1234",
				DERUTF8String.getInstance(ASN1Primitive.fromByteArray(ext.getExtnValue().getOctets())).getString());
	}

	@Test
	void alteredCsrDoesNotVerify() {
		byte[] altered = csr.clone();
		// The first occurrence of the subject text is found and its 'T' becomes 'B', so the signed
		// request info changes while the signature stays as it was.
		int i = indexOf(altered, "Test User".getBytes());
		altered[i] = 'B';

		assertFalse(PKCS10RequestFactory.createPKCS10(altered).verifySignature());
	}

	private static int indexOf(byte[] data, byte[] part) {
		// On a mismatch the labelled continue moves the search on to the next start index. The
		// bound stops the search where the part would run past the end of the data.
		outer: for (int i = 0; i <= data.length - part.length; i++) {
			for (int j = 0; j < part.length; j++) {
				if (data[i + j] != part[j]) {
					continue outer;
				}
			}
			return i;
		}
		// An absent part throws instead of returning -1, so the alteration never writes to an
		// invalid index.
		throw new IllegalArgumentException("not found");
	}
}
