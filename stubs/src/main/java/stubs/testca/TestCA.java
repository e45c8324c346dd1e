/*
 * Stand-in test CA shared by the stand-in servers of stubs/ (RA, timestamp, OCSP, TSL, central server):
 * its certificate is the trust store's root of 005 (com/renmetia/trust/certs/ANF_Global_Root_CA_SHA256.cer),
 * its key is stubs/src/main/resources/testca/testca.key. It stands in for the ANF CAs; not for any real use.
 */
package stubs.testca;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Date;
import java.util.List;

public class TestCA {

	private static TestCA instance;
	private final X509Certificate certificate;
	private final PrivateKey privateKey;

	private TestCA() throws IOException, GeneralSecurityException {
		try (InputStream cert = TestCA.class.getResourceAsStream("/com/renmetia/trust/certs/ANF_Global_Root_CA_SHA256.cer");
			 InputStream key = TestCA.class.getResourceAsStream("/testca/testca.key")) {
			certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(cert);
			String pem = new String(key.readAllBytes(), StandardCharsets.US_ASCII).replaceAll("-----[A-Z ]+-----|\\s", "");
			privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
		}
	}

	public static synchronized TestCA get() throws IOException, GeneralSecurityException {
		if (instance == null) {
			instance = new TestCA();
		}
		return instance;
	}

	public X509Certificate getCertificate() {
		return certificate;
	}

	public PrivateKey getPrivateKey() {
		return privateKey;
	}

	/**
	 * Issues a certificate for the public key, valid for the given days, with the given extensions; when system
	 * property testca.ocsp.url is set (the stand-in OCSP responder, stubs.ocsp), its AIA names that OCSP URL.
	 */
	public X509Certificate issue(X500Name subject, PublicKey publicKey, int days, List<Extension> extensions)
			throws IOException, GeneralSecurityException {
		Date now = new Date();
		X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(certificate,
				new BigInteger(64, new SecureRandom()), new Date(now.getTime() - 60_000L),
				new Date(now.getTime() + days * 86_400_000L), subject, publicKey);
		JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
		builder.addExtension(Extension.authorityKeyIdentifier, false, utils.createAuthorityKeyIdentifier(certificate));
		builder.addExtension(Extension.subjectKeyIdentifier, false, utils.createSubjectKeyIdentifier(publicKey));
		for (Extension extension : extensions) {
			builder.addExtension(extension);
		}
		String ocspUrl = System.getProperty("testca.ocsp.url");
		if (ocspUrl != null && !builder.hasExtension(Extension.authorityInfoAccess)) {
			builder.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(AccessDescription.id_ad_ocsp,
					new GeneralName(GeneralName.uniformResourceIdentifier, ocspUrl)));
		}
		try {
			return new JcaX509CertificateConverter().getCertificate(
					builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(privateKey)));
		} catch (org.bouncycastle.operator.OperatorCreationException e) {
			throw new GeneralSecurityException(e);
		}
	}
}
