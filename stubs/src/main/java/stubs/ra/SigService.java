/*
 * Stand-in for the RA's .sig service, its activation endpoint and the issued-certificate portal (RaServer's
 * C1, B5, B6), served by stubs.ra.RaServer beside the RA API. A request file with an "applicant" object (the
 * DataCertRequest fields) and a "modality" (a CertificateModality name) is known only to the .sig service:
 * C1 /sig/download builds its ApplicationForm XML (021 JAXB classes), signs it as the RA (S/MIME detached signature of
 * the AR format, by an RA certificate the stand-in test CA issues at start) and encrypts it with CifradoXML under
 * USR_<localizator>_PSW_<smsCode+emailCode>; B5 /request/activate reads the ZIP the program sends (CSR + that signed
 * XML), checks the RA's signature, the locator and that the CSR is the request's, and issues from the test CA;
 * B6 /download/issued-pkcs7 answers the issued certificate (PKCS#7) of a public key hash, <SERVERERROR/> before.
 */
package stubs.ra;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.renmetia.cryptotoken.oid.PolicyOID;
import com.renmetia.cryptotoken.oid.ProfilePolicy;
import com.renmetia.cryptotoken.utils.CifradoXML;
import com.renmetia.ra.xml.ApplicationForm;
import com.renmetia.ra.xml.ApplicationForm.Applicant;
import com.sun.net.httpserver.HttpExchange;

import jakarta.activation.DataHandler;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;
import jakarta.xml.bind.JAXBContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.operator.ContentVerifier;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;

import stubs.ocsp.OcspResponder;
import stubs.testca.TestCA;

public class SigService {

	/** Policy of each certificate type (CertificateType name): software key, QSCD key. */
	private static final Map<String, ProfilePolicy[]> POLICIES = Map.of(
			"PERSONA_FISICA", new ProfilePolicy[] { ProfilePolicy.PF_Firma, ProfilePolicy.PF_Firma_QSCD },
			"REP_LEGAL_PJ", new ProfilePolicy[] { ProfilePolicy.RL_PJ_Firma, ProfilePolicy.RL_PJ_Firma_QSCD },
			"REP_LEGAL_SIN_PJ", new ProfilePolicy[] { ProfilePolicy.RL_SPJ_Firma, ProfilePolicy.RL_SPJ_Firma_QSCD },
			"REP_LEGAL_ADMIN_UNICOS", new ProfilePolicy[] { ProfilePolicy.RL_AU_Firma, ProfilePolicy.RL_AU_Firma_QSCD },
			"QSEALC", new ProfilePolicy[] { ProfilePolicy.QSeal_Software, ProfilePolicy.QSeal_QSCD },
			"QSEALC_PSD2", new ProfilePolicy[] { ProfilePolicy.QSeal_PSD2_Software, ProfilePolicy.QSeal_PSD2_QSCD });
	private static final PolicyOID ANF = PolicyOID.fromIANACode("18332");
	private final RaStore store;
	private final Supplier<String> url;
	private final PrivateKey raKey;
	private final X509Certificate[] raChain;
	private final OcspResponder ocsp;

	SigService(RaStore store, Supplier<String> url) throws IOException {
		this.store = store;
		this.url = url;
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			KeyPair keys = generator.generateKeyPair();
			raKey = keys.getPrivate();
			// the program checks the RA certificate's status at the OCSP responder its AIA names: one on this machine
			ocsp = new OcspResponder(0, null);
			ocsp.start();
			raChain = new X509Certificate[] { TestCA.get().issue(new X500Name("CN=RA stand-in, O=ANF stand-in, C=ES"), keys.getPublic(), 3650,
					List.of(new Extension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation).getEncoded()),
							new Extension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(AccessDescription.id_ad_ocsp,
									new GeneralName(GeneralName.uniformResourceIdentifier, ocsp.getUrl())).getEncoded()))),
					TestCA.get().getCertificate() };
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	void stop() {
		ocsp.stop();
	}

	/** The .sig request of the locator (a request file with an "applicant"), or null. */
	private JsonNode sigRequest(String localizator) throws IOException {
		JsonNode request = store.request(localizator);
		return request != null && request.has("applicant") ? request : null;
	}

	/** C1: the encrypted, RA-signed ApplicationForm of the request and its DataCertRequest. */
	ObjectNode download(JsonNode req) throws Exception {
		String localizator = req.path("localizator").asText().trim();
		JsonNode request = sigRequest(localizator);
		if (request == null) {
			return RaServer.error("ERR_REGISTRY_NOT_FOUND");
		}
		ByteArrayOutputStream xml = new ByteArrayOutputStream();
		JAXBContext.newInstance(ApplicationForm.class).createMarshaller().marshal(form(request), xml);
		ByteArrayOutputStream sig = new ByteArrayOutputStream();
		CifradoXML.encrypt("USR_" + localizator + "_PSW_" + RaStore.pin(request),
				new ByteArrayInputStream(sign(xml.toByteArray(), localizator + ".xml", raKey, raChain)), sig);
		ObjectNode certRequest = ((ObjectNode) request.path("applicant")).deepCopy().put("certModality", request.path("modality").asText());
		ObjectNode response = RaServer.ok().put("sig", Base64.getEncoder().encodeToString(sig.toByteArray()));
		response.set("certRequest", certRequest);
		return response;
	}

	/** The policy of the request: its certificate type's, for a QSCD key when the modality is QSCD. */
	static String policy(JsonNode request) {
		return ANF.oid(POLICIES.get(request.path("applicant").path("certType").asText())["QSCD".equals(request.path("modality").asText()) ? 1 : 0]);
	}

	/** The subject of the request: country, place, organisation (seals, legal representatives), holder. */
	static X500Name subject(JsonNode request) {
		JsonNode a = request.path("applicant");
		boolean seal = a.path("certType").asText().startsWith("QSEAL");
		Map<ASN1ObjectIdentifier, String> rdns = new LinkedHashMap<>();
		rdns.put(BCStyle.C, a.path("countryCode").asText(null));
		rdns.put(BCStyle.ST, a.path("state").asText(null));
		rdns.put(BCStyle.L, a.path("locality").asText(null));
		rdns.put(BCStyle.O, a.path("orgName").asText(null));
		rdns.put(BCStyle.ORGANIZATION_IDENTIFIER, a.has("orgNif") ? "VAT" + a.path("countryCode").asText() + "-" + a.path("orgNif").asText() : null);
		rdns.put(BCStyle.SERIALNUMBER, seal || !a.has("nif") ? null : "IDC" + a.path("countryCode").asText() + "-" + a.path("nif").asText());
		rdns.put(BCStyle.GIVENNAME, seal ? null : a.path("givenName").asText(null));
		rdns.put(BCStyle.SURNAME, seal ? null : a.path("surname").asText(null));
		rdns.put(BCStyle.CN, seal ? a.path("sealName").asText(null) : a.path("givenName").asText() + " " + a.path("surname").asText());
		X500NameBuilder name = new X500NameBuilder(BCStyle.INSTANCE);
		rdns.forEach((oid, value) -> {
			if (value != null) {
				name.addRDN(oid, value);
			}
		});
		return name.build();
	}

	/** The ApplicationForm the activation reads: policy, key usages, key, QC statements, subject, locator, e-mail. */
	private ApplicationForm form(JsonNode request) {
		String policy = policy(request);
		String type = PolicyOID.getProfilePolicy(policy).getCertType().name();
		Applicant applicant = new Applicant();
		Applicant.Policyinfos policies = new Applicant.Policyinfos();
		Applicant.Policyinfos.PolicyInfo info = new Applicant.Policyinfos.PolicyInfo();
		info.setTypecert(type);
		info.setOid(policy);
		info.setUrl(url.get() + "/cps");
		info.setUsernotice("Certificado del stand-in de la AR, sin validez");
		policies.getPolicyInfo().add(info);
		applicant.setPolicyinfos(policies);
		Applicant.Keyusagesnode keyUsages = new Applicant.Keyusagesnode();
		Applicant.Keyusagesnode.Keyusages usages = new Applicant.Keyusagesnode.Keyusages();
		usages.setKeyusagestypecert(type);
		usages.getKeyusage().addAll(List.of("firma digital", "no repudio"));
		keyUsages.getKeyusages().add(usages);
		applicant.setKeyusagesnode(keyUsages);
		Applicant.ExtendedKeyUsagesnode extKeyUsages = new Applicant.ExtendedKeyUsagesnode();
		Applicant.ExtendedKeyUsagesnode.ExtendedKeyUsages extUsages = new Applicant.ExtendedKeyUsagesnode.ExtendedKeyUsages();
		extUsages.setExtendedKeyUsageTypeCert(type);
		extUsages.getExtendedKeyUsage().addAll(List.of("autentificacion cliente", "cifrado correo"));
		extKeyUsages.getExtendedKeyUsages().add(extUsages);
		applicant.setExtendedKeyUsagesnode(extKeyUsages);
		Applicant.Key key = new Applicant.Key();
		key.setKeyLength((short) request.path("applicant").path("keySize").asInt(2048));
		key.setAlgorithm("SHA256withRSA");
		applicant.setKey(key);
		Applicant.QcStatements qc = new Applicant.QcStatements();
		qc.setQcCompliance("true");
		qc.setQcSSCD("false");
		qc.setQcRetentionPeriod((byte) 15);
		applicant.setQcStatements(qc);
		Applicant.Attributes attributes = new Applicant.Attributes();
		for (RDN rdn : subject(request).getRDNs()) {
			attributes.getAttribute().add(new Applicant.Attributes.Attribute(rdn.getFirst().getType().getId(),
					rdn.getFirst().getValue().toString()));
		}
		applicant.setAttributes(attributes);
		applicant.setSubjectDirectoryAtributes(new Applicant.SubjectDirectoryAtributes());
		Applicant.Extensions extensions = new Applicant.Extensions();
		Applicant.Extensions.Extension localizator = new Applicant.Extensions.Extension();
		localizator.setExtensionOID(RaStore.LOCALIZATOR.getId());
		localizator.setExtensionValue(request.path("localizator").asText());
		localizator.setCritical("false");
		extensions.getExtension().add(localizator);
		applicant.setExtensions(extensions);
		Applicant.SubjectAlternateNames names = new Applicant.SubjectAlternateNames();
		Applicant.SubjectAlternateNames.SubjectAlternateName mail = new Applicant.SubjectAlternateNames.SubjectAlternateName();
		mail.setRfc822Name(request.path("applicant").path("mail").asText(null));
		names.setSubjectAlternateName(List.of(mail));
		applicant.setSubjectAlternateNames(names);
		ApplicationForm form = new ApplicationForm();
		form.setApplicant(applicant);
		return form;
	}

	/**
	 * A signed file of the AR format: a MIME multipart/signed message holding the file (base64) and a detached CMS
	 * signature of its bytes by the key, with the certificates of the chain.
	 */
	public static byte[] sign(byte[] content, String fileName, PrivateKey key, X509Certificate... chain) throws Exception {
		CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
		generator.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", key, chain[0]));
		generator.addCertificates(new JcaCertStore(List.of(chain)));
		byte[] cms = generator.generate(new CMSProcessableByteArray(content), false).getEncoded();
		MimeMultipart multipart = new MimeMultipart("signed; protocol=\"application/pkcs7-signature\"; micalg=sha-256");
		multipart.addBodyPart(part(content, "application/octet-stream", fileName));
		MimeBodyPart signature = part(cms, "application/pkcs7-signature; smime-type=signed-data", "smime.p7s");
		signature.setDescription("S/MIME Cryptographic Signature");
		multipart.addBodyPart(signature);
		MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
		message.setContent(multipart);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		message.writeTo(out);
		return out.toByteArray();
	}

	private static MimeBodyPart part(byte[] content, String type, String fileName) throws Exception {
		MimeBodyPart part = new MimeBodyPart();
		part.setDataHandler(new DataHandler(new ByteArrayDataSource(content, type)));
		part.setFileName(fileName);
		part.setDisposition("attachment");
		part.setHeader("Content-Transfer-Encoding", "base64");
		return part;
	}

	/**
	 * B5: the ZIP of Request<loc>.req (DER CSR, attributes as SEQUENCE{oid, value}) and XMLSolicitante1<loc>.xml (the
	 * signed XML). Answers <OK/> once issued, else <ERROR>code</ERROR>.
	 */
	void activate(HttpExchange ex) throws IOException {
		String answer;
		try {
			answer = activate(ex.getRequestHeaders().getFirst("localizator"), ex.getRequestBody().readAllBytes());
		} catch (Exception e) {
			answer = "<ERROR>" + e + "</ERROR>";
		}
		send(ex, "text/xml", answer.getBytes(StandardCharsets.UTF_8));
	}

	private String activate(String localizator, byte[] zip) throws Exception {
		JsonNode request = localizator == null ? null : sigRequest(localizator);
		if (request == null) {
			return "<ERROR>ERR_REGISTRY_NOT_FOUND</ERROR>";
		}
		Map<String, byte[]> entries = new HashMap<>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
				entries.put(entry.getName(), in.readAllBytes());
			}
		}
		byte[] der = entries.get("Request" + localizator + ".req");
		byte[] signedXml = entries.get("XMLSolicitante1" + localizator + ".xml");
		if (der == null || signedXml == null || !signedByRa(signedXml)) {
			return "<ERROR>ERR_INVALID_SIGNED_XML</ERROR>";
		}
		ASN1Sequence csr = ASN1Sequence.getInstance(der);
		ASN1Sequence info = ASN1Sequence.getInstance(csr.getObjectAt(0));
		SubjectPublicKeyInfo spki = SubjectPublicKeyInfo.getInstance(info.getObjectAt(2));
		ContentVerifier verifier = new JcaContentVerifierProviderBuilder().build(spki)
				.get(AlgorithmIdentifier.getInstance(csr.getObjectAt(1)));
		try (OutputStream out = verifier.getOutputStream()) {
			out.write(info.getEncoded());
		}
		if (!verifier.verify(DERBitString.getInstance(csr.getObjectAt(2)).getBytes())) {
			return "<ERROR>ERR_PKCS10_INVALID_SIGNATURE</ERROR>";
		}
		X500Name subject = X500Name.getInstance(info.getObjectAt(1));
		List<Extension> extensions = extensions(info);
		String policy = policy(request);
		Extension policies = extensions.stream().filter(e -> e.getExtnId().equals(Extension.certificatePolicies)).findFirst().orElse(null);
		if (!subject.equals(subject(request)) || policies == null || CertificatePolicies.getInstance(policies.getParsedValue())
				.getPolicyInformation(new ASN1ObjectIdentifier(policy)) == null) {
			return "<ERROR>ERR_CSR_NOT_MATCHING_REQUEST</ERROR>";
		}
		extensions.add(new Extension(Extension.basicConstraints, true, new BasicConstraints(false).getEncoded()));
		extensions.add(new Extension(RaStore.LOCALIZATOR, false, new DERUTF8String(request.path("localizator").asText()).getEncoded()));
		store.issue(subject, new JcaPEMKeyConverter().getPublicKey(spki), 365, extensions);
		return "<OK/>";
	}

	/** Whether the signed XML is the RA's: its detached CMS signature verifies with the RA certificate. */
	private boolean signedByRa(byte[] signedXml) throws Exception {
		MimeMultipart multipart = (MimeMultipart) new MimeMessage(Session.getInstance(new Properties()),
				new ByteArrayInputStream(signedXml)).getContent();
		byte[] content = multipart.getBodyPart(0).getInputStream().readAllBytes();
		CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(content), multipart.getBodyPart(1).getInputStream());
		return cms.getSignerInfos().getSigners().stream().allMatch(signer -> {
			try {
				return signer.getSID().match(new JcaX509CertificateHolder(raChain[0]))
						&& signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(raChain[0]));
			} catch (Exception e) {
				return false;
			}
		});
	}

	/**
	 * The CSR's attributes as extensions: each SEQUENCE{oid, value} is one (the program writes them unwrapped, or as
	 * attributes), an extension request gives its extensions; the locator and basic constraints are the RA's to set.
	 */
	private static List<Extension> extensions(ASN1Sequence info) throws IOException {
		List<Extension> extensions = new ArrayList<>();
		if (info.size() < 4) {
			return extensions;
		}
		for (ASN1Encodable element : ASN1Set.getInstance((ASN1TaggedObject) info.getObjectAt(3), false)) {
			if (!(element instanceof ASN1Sequence attribute) || attribute.size() != 2
					|| !(attribute.getObjectAt(0) instanceof ASN1ObjectIdentifier oid)) {
				continue;
			}
			ASN1Primitive value = attribute.getObjectAt(1).toASN1Primitive();
			if (oid.equals(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest) && value instanceof ASN1Set set) {
				Extensions requested = Extensions.getInstance(set.getObjectAt(0));
				for (ASN1ObjectIdentifier id : requested.getExtensionOIDs()) {
					extensions.add(requested.getExtension(id));
				}
			} else if (!oid.on(PKCSObjectIdentifiers.pkcs_9)) {
				// SEQUENCE{oid, value}, or an attribute SEQUENCE{oid, SET{value}} once the token's PKCS10CreatorV2 wrote it
				ASN1Primitive extension = value instanceof ASN1Set set ? set.getObjectAt(0).toASN1Primitive() : value;
				extensions.add(new Extension(oid, oid.equals(Extension.keyUsage), extension.getEncoded()));
			}
		}
		extensions.removeIf(e -> e.getExtnId().equals(RaStore.LOCALIZATOR) || e.getExtnId().equals(Extension.basicConstraints));
		return extensions;
	}

	/** B6: the issued certificate of the public key hash (hex pkhash, base64 publickeyhash) as PKCS#7. */
	void portal(HttpExchange ex) throws IOException {
		try {
			Map<String, String> query = new HashMap<>();
			for (String param : String.valueOf(ex.getRequestURI().getRawQuery()).split("&")) {
				String[] kv = param.split("=", 2);
				query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
			String hash = query.getOrDefault("pkhash", "");
			X509Certificate cert = hash.equalsIgnoreCase(HexFormat.of().formatHex(Base64.getDecoder().decode(query.getOrDefault("publickeyhash", ""))))
					? store.issued(hash) : null;
			if (cert != null) {
				send(ex, "application/pkcs7-mime", RaStore.pkcs7(cert));
				return;
			}
		} catch (Exception e) {
			// a malformed query is answered as an unknown key
		}
		send(ex, "text/xml", "<SERVERERROR/>".getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
