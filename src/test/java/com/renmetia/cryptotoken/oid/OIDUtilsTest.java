/*
 * Checks that OIDUtils.checkQcType classifies a certificate as a seal when its QcStatements
 * extension carries the ETSI QcType statement with the eseal type. The certificate is a one-day EC
 * P-256 certificate, signed with its own key, built in memory for the check.
 */
package com.renmetia.cryptotoken.oid;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renmetia.cert.utils.CertType;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;

import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.qualified.ETSIQCObjectIdentifiers;
import org.bouncycastle.asn1.x509.qualified.QCStatement;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

class OIDUtilsTest {

	@Test
	void qcTypeEsealWithTheEtsiOidsMakesASealCertificate() throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
		gen.initialize(256);
		KeyPair keys = gen.generateKeyPair();
		Date now = new Date();
		// QcStatements written with BouncyCastle's own ETSI EN 319 412-5 identifiers
		QCStatement qcType = new QCStatement(ETSIQCObjectIdentifiers.id_etsi_qcs_QcType,
				new DERSequence(ETSIQCObjectIdentifiers.id_etsi_qct_eseal));
		// 86_400_000 ms gives one day of validity, and the QcStatements extension is added as
		// non-critical.
		var cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
				new X500Name("CN=Test CA"), BigInteger.ONE, now, new Date(now.getTime() + 86_400_000L),
				new X500Name("CN=Sello, O=ANF"), keys.getPublic())
				.addExtension(Extension.qCStatements, false, new DERSequence(qcType))
				.build(new JcaContentSignerBuilder("SHA256withECDSA").build(keys.getPrivate())));
		assertEquals(CertType.seal, new OIDUtils().checkQcType(cert));
	}
}
