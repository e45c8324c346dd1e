/*
 * Makes a two-certificate EC chain once, a self-signed CA and a leaf it signs, and checks that the
 * encoders and converters give each certificate back unchanged. Base64 text is decoded, then read
 * back as PEM, DER or a PKCS#7 bundle, and the result is compared with the certificate it came
 * from. Certificates are compared with X509Certificate.equals, which compares their encoded bytes.
 */
package com.renmetia.centralizados.converters;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renmetia.centralizados.encoders.Encoder;
import com.renmetia.centralizados.encoders.X509CertificateEncoder;
import com.renmetia.centralizados.enums.EncodeType;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Round trips of the forms the central server sends certificates in: base64 of PEM, DER and PKCS#7. */
class CertConverterTest {

	/**
	 * Built once in makeChain and shared by every test.
	 */
	private static X509Certificate ca;
	private static X509Certificate leaf;

	@BeforeAll
	static void makeChain() throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
		gen.initialize(256);
		KeyPair caKeys = gen.generateKeyPair();
		KeyPair leafKeys = gen.generateKeyPair();
		// The CA signs itself with serial 1, and the leaf is signed with the CA's private key
		// under serial 2.
		ca = cert("CN=Test CA", "CN=Test CA", caKeys.getPublic(), caKeys.getPrivate(), 1);
		leaf = cert("CN=Test CA", "CN=Usuario, O=ANF", leafKeys.getPublic(), caKeys.getPrivate(), 2);
	}

	/**
	 * Valid from now for 86_400_000 ms, which is one day, and signed with SHA256withECDSA.
	 */
	private static X509Certificate cert(String issuer, String subject, PublicKey key, PrivateKey signer, int serial)
			throws Exception {
		Date now = new Date();
		return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(new X500Name(issuer),
				BigInteger.valueOf(serial), now, new Date(now.getTime() + 86_400_000L), new X500Name(subject), key)
				.build(new JcaContentSignerBuilder("SHA256withECDSA").build(signer)));
	}

	@Test
	void encoderRoundTripKeepsEveryByte() {
		// The buffer holds every value from 0 to 255 once, including the bytes that are negative
		// in Java.
		byte[] data = new byte[256];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) i;
		}
		assertArrayEquals(data, Encoder.decode(Encoder.encode(data, EncodeType.BASE64), EncodeType.BASE64));
	}

	@Test
	void pemRoundTrip() throws Exception {
		// The converter gives base64 text of the PEM form, so it is decoded before the header is
		// checked and the PEM is parsed.
		byte[] pem = Encoder.decode(CertificateConverter.to(leaf, "BASE64", "PEM"), EncodeType.BASE64);
		assertTrue(new String(pem, StandardCharsets.US_ASCII).startsWith("-----BEGIN CERTIFICATE-----\n"));
		assertEquals(leaf, CertConverter.fromPEM(pem));
	}

	@Test
	void derRoundTrip() throws Exception {
		byte[] der = Encoder.decode(CertificateConverter.to(leaf, "BASE64", "DER"), EncodeType.BASE64);
		// DER output has to match the certificate's own encoding byte for byte.
		assertArrayEquals(leaf.getEncoded(), der);
		assertEquals(leaf, CertConverter.fromDER(der));

		// The encoder keeps array order, so chain[1] holds the CA.
		String[] chain = X509CertificateEncoder.encode(new X509Certificate[] { leaf, ca }, EncodeType.BASE64);
		assertEquals(ca, CertConverter.fromDER(Encoder.decode(chain[1], EncodeType.BASE64)));
	}

	@Test
	void pkcs7GivesBackTheWholeChain() throws Exception {
		// The PKCS#7 holds only certificates, with no content and no signer.
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		gen.addCertificates(new JcaCertStore(List.of(leaf, ca)));
		byte[] p7 = gen.generate(new CMSAbsentContent()).getEncoded();
		X509Certificate[] certs = CertConverter.fromPKCS7(p7);
		// The chain is expected back in the order it was added: leaf first, then CA.
		assertArrayEquals(new X509Certificate[] { leaf, ca }, certs);
	}
}
