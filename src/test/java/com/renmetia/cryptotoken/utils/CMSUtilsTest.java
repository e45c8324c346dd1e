/*
 * Feeds CMSUtils.extractCMS three DER encodings built with Bouncy Castle and checks what comes
 * back. A detached signature read together with its content gives a CMSSignedData whose signer
 * verifies. Time-stamped data gives a CMSTimeStampedData that holds its content and one token. A
 * plain data ContentInfo gives null. One RSA key and a self-signed certificate, made once for the
 * class, act as both the signer and the time-stamping authority.
 */
package com.renmetia.cryptotoken.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.bouncycastle.tsp.cms.CMSTimeStampedData;
import org.bouncycastle.tsp.cms.CMSTimeStampedDataGenerator;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CMSUtilsTest {

	/**
	 * The same bytes are signed, time-stamped and compared against in every test.
	 */
	private static final byte[] CONTENT = "contenido firmado".getBytes(StandardCharsets.UTF_8);

	private static KeyPair keys;
	private static X509Certificate cert;

	@BeforeAll
	static void keys() throws Exception {
		// The provider is added once for the class and stays registered for the rest of the JVM.
		Security.addProvider(new BouncyCastleProvider());
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		keys = kpg.generateKeyPair();
		X500Name name = new X500Name("CN=Firmante TSA");
		// The validity runs from one minute (60000 ms) before creation to one hour (3600000 ms)
		// after it, which covers every signature and time stamp the tests make.
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.TEN, new Date(System.currentTimeMillis() - 60000),
				new Date(System.currentTimeMillis() + 3600000), name, keys.getPublic());
		// The critical extended key usage of time stamping is what Bouncy Castle's time-stamp
		// token generator demands of the signing certificate, so without it the second test could
		// not build a token.
		builder.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
		cert = new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
	}

	@Test
	void detachedSignatureIsReadWithItsContent() throws Exception {
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate()), cert));
		gen.addCertificates(new JcaCertStore(List.of(cert)));
		// Passing false leaves the content out of the encoding, so extractCMS can only check the
		// signature when the content is passed to it separately.
		byte[] p7s = gen.generate(new CMSProcessableByteArray(CONTENT), false).getEncoded();

		Object cms = CMSUtils.extractCMS(new CMSProcessableByteArray(CONTENT), new ByteArrayInputStream(p7s));

		CMSSignedData signed = assertInstanceOf(CMSSignedData.class, cms);
		SignerInformation signer = signed.getSignerInfos().getSigners().iterator().next();
		assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)));
		// getCertificates is expected to return exactly the one certificate that was put in the
		// store.
		assertArrayEquals(new X509Certificate[] { cert }, CMSUtils.getCertificates(signed));
		// The signer was built with SHA256withRSA, so its digest OID is the SHA-256 one, and
		// getAlgName is expected to turn it into this name.
		assertEquals("SHA-256", TSPAlgoritmos.getAlgName(signer.getDigestAlgOID()));
	}

	@Test
	void timestampedDataIsRecognised() throws Exception {
		// The signer itself digests with SHA-256. The SHA-1 calculator is the one Bouncy Castle's
		// generator uses for the certificate identifier it embeds, and the last argument is the
		// policy OID written into the token.
		TimeStampTokenGenerator tsGen = new TimeStampTokenGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate()), cert),
				new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1)), new ASN1ObjectIdentifier("1.3.6.1.4.1.18332.5.1"));
		// The imprint must be the SHA-256 digest of the content so that it matches the algorithm
		// named in the request.
		byte[] imprint = MessageDigest.getInstance("SHA-256").digest(CONTENT);
		TimeStampToken token = tsGen.generate(new TimeStampRequestGenerator().generate(TSPAlgorithms.SHA256, imprint), BigInteger.ONE, new Date());
		// The generator wraps the content and the token together, so this encoding carries its own
		// content.
		byte[] tsd = new CMSTimeStampedDataGenerator().generate(token, CONTENT).getEncoded();

		// No separate content is passed, because the time-stamped encoding already holds it.
		Object cms = CMSUtils.extractCMS(null, new ByteArrayInputStream(tsd));

		CMSTimeStampedData data = assertInstanceOf(CMSTimeStampedData.class, cms);
		assertArrayEquals(CONTENT, data.getContent());
		assertEquals(1, data.getTimeStampTokens().length);
	}

	@Test
	void otherContentTypesAreNotCms() throws Exception {
		// An id-data ContentInfo around an octet string is neither signed nor time-stamped, so
		// extractCMS is expected to recognise neither type.
		byte[] data = new ContentInfo(CMSObjectIdentifiers.data, new DEROctetString(CONTENT)).getEncoded();

		assertNull(CMSUtils.extractCMS(null, new ByteArrayInputStream(data)));
	}
}
