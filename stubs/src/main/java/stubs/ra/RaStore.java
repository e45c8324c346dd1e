/*
 * Files of the RA stand-in (stubs.ra.RaServer). The requests folder holds one JSON file per request, written by the
 * user (format in the README, "RA stand-in"): localizator, emailCode, smsCode (empty = no SMS code asked), type (the
 * profile type of CertProfileFactory), profile (the profile JSON the program reads: certAttributes, contact, domains,
 * sealAttributes, ...) and renewal ("due" or "confirmed", absent = none). Its subfolder issued/ keeps what the stand-in
 * made from the program's calls: <hex SHA-1 of the SubjectPublicKeyInfo>.pem (each issued certificate) and
 * <localizator>.csr (the CSR uploaded for a request).
 */
package stubs.ra;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.renmetia.cert.profile.CertProfile;
import com.renmetia.cert.profile.CertProfileFactory;
import com.renmetia.cert.profile.SSLProfile;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HexFormat;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;

import stubs.testca.TestCA;

class RaStore {

	/** Extension holding the locator in ANF certificates (OIDUtils.getLocalizator), UTF8String. */
	static final ASN1ObjectIdentifier LOCALIZATOR = new ASN1ObjectIdentifier("1.3.6.1.4.1.18332.19");
	private static final ObjectMapper mapper = new ObjectMapper();
	private final File folder;
	private final File issued;

	RaStore(File folder) {
		this.folder = folder.getAbsoluteFile();
		this.issued = new File(this.folder, "issued");
	}

	File getFolder() {
		return folder;
	}

	/** The request file of the locator (case ignored), or null. */
	JsonNode request(String localizator) throws IOException {
		File[] files = folder.listFiles((dir, name) -> name.endsWith(".json"));
		for (File file : files == null ? new File[0] : files) {
			JsonNode request = mapper.readTree(file);
			if (request.path("localizator").asText().equalsIgnoreCase(localizator.trim())) {
				return request;
			}
		}
		return null;
	}

	/** The password of the request as the program sends it: SMS code followed by e-mail code. */
	static String pin(JsonNode request) {
		return request.path("smsCode").asText() + request.path("emailCode").asText();
	}

	static CertProfile profile(JsonNode request) throws IOException {
		return CertProfileFactory.fromJson(request.path("type").asText(),
				"{\"request\":" + mapper.writeValueAsString(request.path("profile")) + "}");
	}

	static PKCS10CertificationRequest readCsr(String pem) throws IOException {
		try (PEMParser parser = new PEMParser(new StringReader(pem))) {
			Object object = parser.readObject();
			return object instanceof PKCS10CertificationRequest csr ? csr : null;
		}
	}

	static boolean signatureValid(PKCS10CertificationRequest csr) {
		try {
			return csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo()));
		} catch (Exception e) {
			return false;
		}
	}

	/** The subject alternative names of the CSR's extension request, or null. */
	static GeneralNames requestedSans(PKCS10CertificationRequest csr) {
		for (Attribute attribute : csr.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest)) {
			GeneralNames sans = GeneralNames.fromExtensions(Extensions.getInstance(attribute.getAttrValues().getObjectAt(0)),
					Extension.subjectAlternativeName);
			if (sans != null) {
				return sans;
			}
		}
		return null;
	}

	static String keyHash(PublicKey key) throws GeneralSecurityException {
		return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(key.getEncoded()));
	}

	/**
	 * Issues from the test CA a certificate for the CSR's key, with the subject, names, policy and validity given
	 * (key usages of a TLS server for SSL profiles, of a seal otherwise; the locator extension when there is one),
	 * and keeps it under the key hash.
	 */
	synchronized X509Certificate issue(PKCS10CertificationRequest csr, X500Name subject, GeneralName[] sans,
			CertProfile profile, String localizator) throws Exception {
		PublicKey key = new JcaPKCS10CertificationRequest(csr).getPublicKey();
		boolean ssl = profile instanceof SSLProfile;
		List<Extension> extensions = new ArrayList<>();
		extensions.add(new Extension(Extension.basicConstraints, true, new BasicConstraints(false).getEncoded()));
		extensions.add(new Extension(Extension.keyUsage, true, new KeyUsage(ssl ? KeyUsage.digitalSignature | KeyUsage.keyEncipherment
				: KeyUsage.digitalSignature | KeyUsage.nonRepudiation).getEncoded()));
		if (ssl) {
			extensions.add(new Extension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(
					new KeyPurposeId[] { KeyPurposeId.id_kp_serverAuth, KeyPurposeId.id_kp_clientAuth }).getEncoded()));
		}
		extensions.add(new Extension(Extension.certificatePolicies, false,
				new CertificatePolicies(new PolicyInformation(new ASN1ObjectIdentifier(profile.getPolicyOid()))).getEncoded()));
		if (sans != null && sans.length > 0) {
			extensions.add(new Extension(Extension.subjectAlternativeName, subject.getRDNs().length == 0, new GeneralNames(sans).getEncoded()));
		}
		if (localizator != null) {
			extensions.add(new Extension(LOCALIZATOR, false, new DERUTF8String(localizator).getEncoded()));
		}
		Calendar end = Calendar.getInstance();
		end.add(CertProfile.translateUnitStringToCalendarUnit(profile.getValidityUnit()), profile.getValidity());
		int days = (int) Math.max(1, (end.getTimeInMillis() - System.currentTimeMillis()) / 86_400_000L);
		return issue(subject, key, days, extensions);
	}

	/** Issues from the test CA a certificate for the key with the subject and extensions given, and keeps it under the key hash. */
	synchronized X509Certificate issue(X500Name subject, PublicKey key, int days, List<Extension> extensions) throws Exception {
		X509Certificate cert = TestCA.get().issue(subject, key, days, extensions);
		issued.mkdirs();
		Files.writeString(new File(issued, keyHash(key) + ".pem").toPath(), pem(cert));
		return cert;
	}

	/** The certificate issued for the key hash (hex SHA-1 of the SubjectPublicKeyInfo), or null. */
	X509Certificate issued(String keyHash) throws Exception {
		File file = new File(issued, keyHash.toLowerCase() + ".pem");
		if (!keyHash.matches("[0-9a-fA-F]{40}") || !file.isFile()) {
			return null;
		}
		try (var in = Files.newInputStream(file.toPath())) {
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
		}
	}

	/** Certs-only CMS SignedData (DER) holding the certificate and the test CA's. */
	static byte[] pkcs7(X509Certificate cert) throws Exception {
		CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
		generator.addCertificates(new JcaCertStore(List.of(cert, TestCA.get().getCertificate())));
		return generator.generate(new CMSAbsentContent()).getEncoded();
	}

	void saveCsr(String localizator, String pem) throws IOException {
		issued.mkdirs();
		Files.writeString(csrFile(localizator).toPath(), pem, StandardCharsets.US_ASCII);
	}

	/** The CSR (PEM) uploaded for the locator, or null. */
	String csr(String localizator) throws IOException {
		File file = csrFile(localizator);
		return file.isFile() ? Files.readString(file.toPath(), StandardCharsets.US_ASCII) : null;
	}

	private File csrFile(String localizator) {
		return new File(issued, localizator.trim().toUpperCase().replaceAll("[^A-Z0-9_-]", "_") + ".csr");
	}

	private static String pem(X509Certificate cert) throws IOException {
		StringWriter out = new StringWriter();
		try (JcaPEMWriter writer = new JcaPEMWriter(out)) {
			writer.writeObject(cert);
		}
		return out.toString();
	}
}
