package com.renmetia.cryptotoken.sign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renmetia.cryptotoken.ANFControl;
import com.renmetia.cryptotoken.ANFCryptoToken;
import com.renmetia.cryptotoken.api.sign.exception.OCSPException;
import com.renmetia.cryptotoken.api.sign.exception.SelfSignedCertificateException;
import com.renmetia.cryptotoken.sign.ar.params.ARSignatureParams;
import com.renmetia.cryptotoken.sign.asic.params.AsicCadesSignatureParams;
import com.renmetia.cryptotoken.sign.asic.params.AsicXadesSignatureParams;
import com.renmetia.cryptotoken.sign.cades.params.CadesSignatureParams;
import com.renmetia.cryptotoken.sign.cert.SignatureCertValidation;
import com.renmetia.cryptotoken.sign.factory.SignatureFactory;
import com.renmetia.cryptotoken.sign.pades.params.PadesSignatureParams;
import com.renmetia.cryptotoken.sign.pades.params.SignPosition;
import com.renmetia.cryptotoken.sign.pades.visible.builder.VisibleParamsBuilder;
import com.renmetia.cryptotoken.sign.params.CertificateParams;
import com.renmetia.cryptotoken.sign.params.CertificateParamsFactory;
import com.renmetia.cryptotoken.sign.smime.params.SMimeSignatureParams;
import com.renmetia.cryptotoken.sign.token.SignatureTokenFactory;
import com.renmetia.cryptotoken.sign.validation.SignatureResult;
import com.renmetia.cryptotoken.sign.validation.validator.factory.SignatureType;
import com.renmetia.cryptotoken.sign.validation.validator.factory.ValidatorFactory;
import com.renmetia.cryptotoken.sign.verifier.sources.ANFTSPSource;
import com.renmetia.cryptotoken.sign.verifier.sources.tsl.ANFTSLServiceCertificateSource;
import com.renmetia.cryptotoken.sign.xades.params.XadesSignatureParams;
import com.renmetia.oauth.json.JSONFactory;
import com.renmetia.timestamp.model.URLTSU;
import com.renmetia.timestamp.services.TSUController;

import eu.europa.esig.dss.enumerations.ASiCContainerType;
import eu.europa.esig.dss.enumerations.DigestAlgorithm;
import eu.europa.esig.dss.enumerations.Indication;
import eu.europa.esig.dss.enumerations.SignatureLevel;
import eu.europa.esig.dss.enumerations.SignaturePackaging;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.bouncycastle.asn1.x500.X500Name;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.ocsp.OcspResponder;
import stubs.testca.TestCA;
import stubs.tsa.TimestampAuthority;
import stubs.tsl.TslService;

/**
 * Each format signed through SignatureFactory with a PFX opened by ANFControl, then validated through
 * ValidatorFactory, against the timestamp authority, OCSP responder and TSL service of stubs/ on free ports.
 */
class SignatureFactoryTest {

	private static final char[] PASS = "1234".toCharArray();
	private static TimestampAuthority tsa;
	private static OcspResponder ocsp;
	private static TslService tsl;
	private static ANFTSLServiceCertificateSource trust;
	private static SignatureFactory factory;

	@TempDir
	static File dir;

	@BeforeAll
	static void standIns() throws Exception {
		ocsp = new OcspResponder(0, null);
		ocsp.start();
		System.setProperty("testca.ocsp.url", ocsp.getUrl());
		tsa = new TimestampAuthority(0);
		tsa.start();
		tsl = new TslService(0);
		tsl.start();
		System.setProperty("tsl.service.url", tsl.getUrl());
		// ANFControl keeps the TSL controller its first caller made: a fresh one reads tsl.service.url, as at the program's start
		Field tslControl = ANFControl.class.getDeclaredField("tslControl");
		tslControl.setAccessible(true);
		tslControl.set(ANFControl.get(), null);
		trust = new ANFTSLServiceCertificateSource(tsl.getUrl(), 3000);
		factory = new SignatureFactory();
		factory.setTrustedSource(trust);
	}

	@AfterAll
	static void stop() {
		tsa.stop();
		ocsp.stop();
		tsl.stop();
		System.clearProperty("testca.ocsp.url");
	}

	/** a key and its certificate from the test CA (subject without C) in a PFX, opened as the program opens one */
	private static CertificateParams signer(String name) throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		KeyPair keys = kpg.generateKeyPair();
		X509Certificate[] chain = { TestCA.get().issue(new X500Name("CN=" + name + ", O=ANF stand-in"), keys.getPublic(), 1, List.of()),
				TestCA.get().getCertificate() };
		KeyStore p12 = KeyStore.getInstance("PKCS12");
		p12.load(null, PASS);
		p12.setKeyEntry("firma", keys.getPrivate(), PASS, chain);
		File pfx = new File(dir, name + ".pfx");
		try (FileOutputStream out = new FileOutputStream(pfx)) {
			p12.store(out, PASS);
		}
		ANFCryptoToken token = ANFControl.get().getInstancePFX(pfx, PASS);
		String serial = token.getSerialNumberToken(0);
		CertificateParams params = CertificateParamsFactory.createCertificateParams(
				SignatureTokenFactory.buildFrom(token, serial, token.getAlias(serial).nextElement()));
		params.setTspSource(new ANFTSPSource(new TSUController(new URLTSU(tsa.getUrl(), null, null)), chain));
		return params;
	}

	private static File file(String name, String content) throws Exception {
		File f = new File(dir, name);
		Files.writeString(f.toPath(), content);
		return f;
	}

	/** validates as a caller does and checks it is the type given, one signature per signer, all valid */
	private static List<SignatureResult> valid(File signed, SignatureType type, int signatures) throws Exception {
		ValidatorFactory validators = new ValidatorFactory(trust);
		assertEquals(type, validators.detectSignatureType(signed));
		List<SignatureResult> results = validators.buildValidator(signed).verifySignatures(signed).getSignatureResults();
		assertEquals(signatures, results.size());
		for (SignatureResult result : results) {
			assertEquals(Indication.TOTAL_PASSED, result.getValidationIndication());
			result.validateSignatureResult();
		}
		return results;
	}

	@Test
	void cades() throws Exception {
		File signed = new File(dir, "doc.p7s");
		factory.cadesSignature().sign(new CadesSignatureParams(signer("Cades"), DigestAlgorithm.SHA256, SignatureLevel.CAdES_BASELINE_T,
				SignaturePackaging.ENVELOPING), file("doc.txt", "documento"), signed);
		assertFalse(valid(signed, SignatureType.CADES, 1).get(0).getTsData().isEmpty());
	}

	@Test
	void xades() throws Exception {
		File signed = new File(dir, "xades.xml");
		factory.xadesSignature().sign(new XadesSignatureParams(signer("Xades"), DigestAlgorithm.SHA256, SignatureLevel.XAdES_BASELINE_T,
				SignaturePackaging.ENVELOPED), file("factura.xml", "<factura><importe>10</importe></factura>"), signed);
		assertEquals("XAdES_BASELINE_T", valid(signed, SignatureType.XADES, 1).get(0).getSignatureLevel());
	}

	@Test
	void xmldsig() throws Exception {
		File signed = new File(dir, "xmldsig.xml");
		factory.xmldsigSignature().sign(new XadesSignatureParams(signer("XmlDsig"), DigestAlgorithm.SHA256, SignatureLevel.XAdES_BASELINE_B,
				SignaturePackaging.ENVELOPED), file("datos.xml", "<datos><a>1</a></datos>"), signed);
		valid(signed, SignatureType.XADES, 1);

		// indented as an editor leaves it: the signature element then has text children
		String xml = Files.readString(signed.toPath());
		Files.writeString(signed.toPath(), xml.replace("<SignatureValue", "\n  <SignatureValue"));
		assertNotEquals(xml, Files.readString(signed.toPath()));
		valid(signed, SignatureType.XADES, 1);
	}

	@Test
	void padesVisibleTwiceOneBelowTheOther() throws Exception {
		File pdf = new File(dir, "doc.pdf"), signed = new File(dir, "doc-firmado.pdf"), twice = new File(dir, "doc-dos.pdf");
		try (PDDocument doc = new PDDocument()) {
			doc.addPage(new PDPage());
			doc.save(pdf);
		}
		SignPosition below = JSONFactory.buildObject("{\"x\":40,\"y\":40,\"w\":200,\"h\":80,\"page\":1,\"autoPosition\":\"BELOW\"}", SignPosition.class);
		factory.padesSignature().sign(new PadesSignatureParams(signer("Pades"), DigestAlgorithm.SHA256, SignatureLevel.PAdES_BASELINE_T,
				SignaturePackaging.ENVELOPED, "Prueba", "Barcelona", new VisibleParamsBuilder().of(pdf, below).build()), pdf, signed);
		factory.padesSignature().sign(new PadesSignatureParams(signer("Pades2"), DigestAlgorithm.SHA256, SignatureLevel.PAdES_BASELINE_T,
				SignaturePackaging.ENVELOPED, "Prueba", "Barcelona", new VisibleParamsBuilder().of(signed, below).build()), signed, twice);

		valid(twice, SignatureType.PADES, 2);
		try (PDDocument doc = Loader.loadPDF(twice)) {
			List<PDField> fields = doc.getDocumentCatalog().getAcroForm().getFields();
			float firstBottom = fields.get(0).getWidgets().get(0).getRectangle().getLowerLeftY();
			assertEquals(firstBottom, fields.get(1).getWidgets().get(0).getRectangle().getUpperRightY(), 0.5f);
		}
	}

	@Test
	void asicCades() throws Exception {
		File signed = new File(dir, "doc-cades.asice");
		factory.asicCadesSignature().sign(new AsicCadesSignatureParams(signer("AsicCades"), DigestAlgorithm.SHA256,
				SignatureLevel.CAdES_BASELINE_T, ASiCContainerType.ASiC_E), file("a.txt", "contenido"), signed);
		valid(signed, SignatureType.ASIC_CADES, 1);
	}

	@Test
	void asicXades() throws Exception {
		File signed = new File(dir, "doc-xades.asice");
		factory.asicXadesSignature().sign(new AsicXadesSignatureParams(signer("AsicXades"), DigestAlgorithm.SHA256,
				SignatureLevel.XAdES_BASELINE_T, ASiCContainerType.ASiC_E), file("b.txt", "contenido"), signed);
		valid(signed, SignatureType.ASIC_XADES, 1);
	}

	@Test
	void smime() throws Exception {
		File signed = new File(dir, "doc.smime");
		factory.smimeSignature().sign(new SMimeSignatureParams(signer("Smime"), DigestAlgorithm.SHA256, SignatureLevel.CAdES_BASELINE_T, null),
				file("c.txt", "mensaje"), signed);
		valid(signed, SignatureType.SMIME, 1);

		// a second signer co-signs the signed message: both signatures are kept
		File cosigned = new File(dir, "doc2.smime");
		factory.smimeSignature().sign(new SMimeSignatureParams(signer("Smime2"), DigestAlgorithm.SHA256, SignatureLevel.CAdES_BASELINE_T, null),
				signed, cosigned);
		valid(cosigned, SignatureType.SMIME, 2);
	}

	@Test
	void arNamesTheDigestItSignsWith() throws Exception {
		File signed = new File(dir, "doc.ar");
		factory.arSignature().sign(new ARSignatureParams(signer("Ar")), file("d.slc", "{\"request\":{}}"), signed);
		valid(signed, SignatureType.SMIME, 1);
		assertTrue(Files.readString(signed.toPath()).contains("micalg=sha-256"));
	}

	@Test
	void tamperedContentFailsValidation() throws Exception {
		File signed = new File(dir, "alterado.xml");
		factory.xadesSignature().sign(new XadesSignatureParams(signer("Alterado"), DigestAlgorithm.SHA256, SignatureLevel.XAdES_BASELINE_B,
				SignaturePackaging.ENVELOPED), file("pedido.xml", "<pedido><importe>10</importe></pedido>"), signed);
		Files.writeString(signed.toPath(), Files.readString(signed.toPath()).replace("<importe>10<", "<importe>99<"));

		SignatureResult result = new ValidatorFactory(trust).buildValidator(signed).verifySignatures(signed).getSignatureResults().get(0);
		assertNotEquals(Indication.TOTAL_PASSED, result.getValidationIndication());
		assertThrows(RuntimeException.class, result::validateSignatureResult);
	}

	@Test
	void revokedCertificateIsReportedByOcsp() throws Exception {
		CertificateParams revoked = signer("Revocado");
		ocsp.revoke(revoked.getSignCert().getSerialNumber());
		File doc = file("e.txt", "revocado"), signed = new File(dir, "revocado.p7s");
		CadesSignatureParams params = new CadesSignatureParams(revoked, DigestAlgorithm.SHA256, SignatureLevel.CAdES_BASELINE_B,
				SignaturePackaging.ENVELOPING);

		CadesSignature cades = factory.cadesSignature();
		Throwable refused = assertThrows(RuntimeException.class, () -> cades.sign(params, doc, signed));
		while (!(refused instanceof OCSPException) && refused.getCause() != null) {
			refused = refused.getCause();
		}
		assertTrue(refused.getMessage().contains("Revoked"), refused.getMessage());

		// signed without the OCSP check, the validation reports the revocation
		cades.setValidateCertOCSPStatus(false);
		revoked.setSignCertValidation(null);
		cades.sign(params, doc, signed);
		SignatureResult result = new ValidatorFactory(trust).buildValidator(signed).verifySignatures(signed).getSignatureResults().get(0);
		assertNotEquals(Indication.TOTAL_PASSED, result.getValidationIndication());
		assertEquals("Revoked", result.getSigningCertificateChainStatus().get(0).getStatusOCSP());
	}

	@Test
	void aRefusedSigningCertificateIsRefusedAgain() throws Exception {
		SignatureCertValidation validation = new SignatureCertValidation(null, null, new X509Certificate[] { TestCA.get().getCertificate() },
				false, false);
		assertThrows(SelfSignedCertificateException.class, validation::validateSignCert);
		assertThrows(SelfSignedCertificateException.class, validation::validateSignCert);
	}
}
