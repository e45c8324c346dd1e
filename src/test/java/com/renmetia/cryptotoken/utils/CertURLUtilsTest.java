/*
 * Checks CertURLUtils.getOCSPURL on certificates made on the fly. With an authority information
 * access extension that lists a CA issuers entry before an OCSP entry, the OCSP location comes
 * back. Without the extension the result is null. The helper makes a one-day EC certificate signed
 * with its own new key and adds the extension only when one is given.
 */
package com.renmetia.cryptotoken.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

/** The OCSP URL that OCSPHandlerImpl and ANFOCSPClientImpl ask a certificate for. */
class CertURLUtilsTest {

	private static X509Certificate cert(AuthorityInformationAccess aia) throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
		gen.initialize(256);
		KeyPair keys = gen.generateKeyPair();
		Date now = new Date();
		// The validity ends 86,400,000 ms, that is 24 hours, after creation.
		X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name("CN=Test CA"), BigInteger.TEN,
				now, new Date(now.getTime() + 86_400_000L), new X500Name("CN=Usuario"), keys.getPublic());
		if (aia != null) {
			// The extension is added as non-critical, and only when an access list was given, so a
			// null argument yields a certificate with no such extension at all.
			builder.addExtension(Extension.authorityInfoAccess, false, aia);
		}
		return new JcaX509CertificateConverter()
				.getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(keys.getPrivate())));
	}

	@Test
	void ocspUriIsTakenFromAiaAndNotTheCaIssuersOne() throws Exception {
		// The CA issuers entry comes first, so the test passes only if the lookup picks the entry
		// by its access method and not by its position.
		AuthorityInformationAccess aia = new AuthorityInformationAccess(new AccessDescription[] {
				new AccessDescription(AccessDescription.id_ad_caIssuers,
						new GeneralName(GeneralName.uniformResourceIdentifier, "http://localhost:8081/ca.crt")),
				new AccessDescription(AccessDescription.id_ad_ocsp,
						new GeneralName(GeneralName.uniformResourceIdentifier, "http://localhost:8082/ocsp")) });
		assertEquals("http://localhost:8082/ocsp", CertURLUtils.getOCSPURL(cert(aia)));
	}

	@Test
	void certificateWithoutAiaHasNoOcspUrl() throws Exception {
		// A certificate without the extension is expected to give null and not an exception.
		assertNull(CertURLUtils.getOCSPURL(cert(null)));
	}
}
