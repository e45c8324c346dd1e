/*
 * Checks that CertProfileFactory.fromJson turns a request JSON into the profile class chosen by
 * its type string. It also checks that key length, contact, policy OID, subject alternative names
 * and the X.500 subject built by createSubject come from the JSON fields. Each test writes its
 * JSON inline and casts the result to the profile interface it expects.
 */
package com.renmetia.cert.profile;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renmetia.cert.profile.impl.seal.SealProfileImpl;
import com.renmetia.cert.profile.impl.ssl.OVSSLProfileImpl;
import com.renmetia.cryptotoken.oid.PolicyOID;
import com.renmetia.cryptotoken.oid.ProfilePolicy;

import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.GeneralName;
import org.junit.jupiter.api.Test;

class CertProfileFactoryTest {

	/**
	 * Returns the first attribute value of the first RDN of the given type as text; if the subject
	 * has no RDN of that type, getRDNs returns an empty array and the [0] index throws, failing
	 * the test.
	 */
	private static String value(X500Name name, ASN1ObjectIdentifier oid) {
		return name.getRDNs(oid)[0].getFirst().getValue().toString();
	}

	@Test
	void sslProfileFromJson() {
		String json = "{\"request\":{\"certAttributes\":{\"serialNumber\":\"A12345678\",\"commonName\":\"www.example.es\","
				+ "\"organization\":\"Example SL\",\"city\":\"Barcelona\",\"state\":\"Barcelona\",\"country\":\"ES\","
				+ "\"keySize\":3072,\"department\":\"IT\"},\"contact\":{\"email\":\"it@example.es\",\"phone\":\"600000000\"},"
				+ "\"domains\":[\"www.example.es\",\"example.es\"]}}";

		// The cast throws ClassCastException if the factory returns anything that is not an
		// SSLProfile, before any assertion runs.
		SSLProfile profile = (SSLProfile) CertProfileFactory.fromJson("SSL_OV", json);

		assertEquals(OVSSLProfileImpl.class, profile.getClass());
		assertEquals(3072, profile.getKeyLength());
		assertEquals("it@example.es", profile.getContact().getEmail());
		// The expected OID is derived from the IANA code the profile itself holds, looked up
		// through PolicyOID and resolved for SSL_OV_OLD.
		assertEquals(PolicyOID.fromIANACode(((OVSSLProfileImpl) profile).getIana()).oid(ProfilePolicy.SSL_OV_OLD), profile.getPolicyOid());
		List<GeneralName> sans = profile.getSubjectAltNames();
		// Index 1 is the second entry of the domains array, so the test expects the SAN list to
		// keep the JSON order.
		assertEquals(new GeneralName(GeneralName.dNSName, "example.es"), sans.get(1));
		X500Name subject = profile.createSubject();
		assertEquals("Example SL", value(subject, BCStyle.O));
		// after the CA/B Forum date the OU is left out
		assertEquals(0, subject.getRDNs(BCStyle.OU).length);
	}

	@Test
	void sealProfileFromJsonTakesTheSealCommonName() {
		String json = "{\"request\":{\"certAttributes\":{\"serialNumber\":\"B87654321\",\"commonName\":\"ignored\","
				+ "\"organization\":\"Sellos SA\",\"country\":\"ES\",\"keySize\":2048},"
				+ "\"sealAttributes\":{\"commonName\":\"Sello de Sellos SA\",\"email\":\"sello@sellos.es\"}}}";

		SealProfile profile = (SealProfile) CertProfileFactory.fromJson("QSEALC", json);

		assertEquals(SealProfileImpl.class, profile.getClass());
		// The commonName under sealAttributes is expected to replace the one under certAttributes.
		assertEquals("Sello de Sellos SA", profile.getCertAttributes().getCommonName());
		assertEquals(new GeneralName(GeneralName.rfc822Name, "sello@sellos.es"), profile.getSubjectAltNames().get(0));
		X500Name subject = profile.createSubject();
		assertEquals("Sello de Sellos SA", value(subject, BCStyle.CN));
		// The organization identifier joins VAT, the country and the serial number: VAT + ES + "-"
		// + B87654321 gives VATES-B87654321.
		assertEquals("VATES-B87654321", value(subject, BCStyle.ORGANIZATION_IDENTIFIER));
	}
}
