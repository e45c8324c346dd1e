package com.renmetia.certmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import anf.jfxclient.api.ActivatorPFX;
import anf.jfxclient.api.CertRequestDataBuilder;
import anf.jfxclient.api.IssuedCertDownloader;
import anf.jfxclient.exceptions.CertCreatorDownloadJsonException;
import anf.jfxclient.models.CertAuthData;
import anf.jfxclient.models.CertRequestData;
import anf.jfxclient.models.CertRequestDataTypeEnum;

import com.renmetia.cert.utils.CertUtils;
import com.renmetia.cryptotoken.activation.sig.SigFileDecoder;
import com.renmetia.cryptotoken.oid.OIDUtils;
import com.renmetia.cryptotoken.utils.CifradoXML;
import com.renmetia.ws.ar.enums.CertificateModality;
import com.renmetia.ws.ar.xml.types.CertificateType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

import stubs.ra.RaStandIn;
import stubs.ra.SigService;
import stubs.testca.TestCA;

/**
 * The main program's jobs on a request only the RA's .sig service knows (AR), onto a PFX, as RequestDataController,
 * ActivatedCertsController and DownloadCertRequestService call them, against the RA stand-in (C1, B5, B6).
 */
class SigJobsTest {

	private static final String AR = "ARPF-0001.json";
	private static final String CODES = "5555444444";
	private static final String PIN = "pfx-1234";

	private static CertRequestData lookup(String locator) {
		return new CertRequestDataBuilder().buildRequest(new CertAuthData(locator, "5555", "444444"));
	}

	private static File sig(CertRequestData request) {
		return new File(request.getPfx().getParentFile(), request.getCertAuthData().getLocator() + ".sig");
	}

	@Test
	void lookupDecryptsTheSigAndAWrongCodeGivesTheDecryptionError() throws Exception {
		String locator = RaStandIn.request(AR);
		CertRequestData request = lookup(locator);
		assertEquals(CertificateType.PERSONA_FISICA, request.getWsarRequest().getCertType());
		assertEquals(CertificateModality.SOFTWARE, request.getWsarRequest().getCertModality());
		assertEquals("Marta", request.getWsarRequest().getGivenName());
		assertEquals(CertRequestDataTypeEnum.PFX, request.getRequestType());
		assertFalse(request.smartCardRequired());
		assertTrue(sig(request).isFile());

		CertCreatorDownloadJsonException wrong = assertThrows(CertCreatorDownloadJsonException.class,
				() -> new CertRequestDataBuilder().buildRequest(new CertAuthData(locator, "5555", "000000")));
		assertEquals("ERR_WRONG_FILE_PASSWORD", wrong.getMessage());
	}

	@Test
	void arActivationOntoAPfxIsPolledAndDownloadedThroughThePortal() throws Exception {
		String locator = RaStandIn.request(AR);
		CertRequestData request = lookup(locator);
		request.getPfx().getParentFile().mkdirs();
		assertTrue(new ActivatorPFX().activatePFXSignCert(CODES, sig(request), PIN.toCharArray(), request.getPfx())
				.getUploadResponse().isSuccess());
		assertTrue(request.getCsr().isFile());

		IssuedCertDownloader downloader = new IssuedCertDownloader();
		assertTrue(downloader.isSignCertEmitted(request.getCsr(), locator));
		assertTrue(downloader.downloadSignCert(request.getPfx(), PIN.toCharArray(), null, locator, true).isChange());

		KeyStore pfx = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(request.getPfx())) {
			pfx.load(in, PIN.toCharArray());
		}
		X509Certificate leaf = (X509Certificate) pfx.getCertificate(Collections.list(pfx.aliases()).get(0));
		leaf.verify(TestCA.get().getCertificate().getPublicKey());
		assertEquals(locator, OIDUtils.getLocalizator(leaf));
		assertEquals("1.3.6.1.4.1.18332.3.4.1.2.22", CertUtils.getPolicyOids(leaf).get(0));
		assertEquals("CN=Marta Ejemplo Ruiz", leaf.getSubjectX500Principal().getName().replaceAll(",.*", ""));
	}

	@Test
	void sigSignedOutsideTheTrustSourcesIsRefused() throws Exception {
		String locator = RaStandIn.request(AR);
		CertRequestData request = lookup(locator);
		File sig = sig(request);
		String password = "USR_" + locator + "_PSW_" + CODES;
		ByteArrayOutputStream signed = new ByteArrayOutputStream();
		try (InputStream in = new FileInputStream(sig)) {
			assertTrue(CifradoXML.decrypt(password, in, signed));
		}
		// the same ApplicationForm, signed by a certificate of its own instead of the RA's
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair keys = generator.generateKeyPair();
		X500Name name = new X500Name("CN=Otra AR, C=ES");
		X509Certificate other = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
				BigInteger.ONE, new Date(System.currentTimeMillis() - 60_000L), new Date(System.currentTimeMillis() + 86_400_000L),
				name, keys.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
		byte[] forged = SigService.sign(new SigFileDecoder().getSigXMLContent(signed).getBytes(), locator + ".xml", keys.getPrivate(), other);
		try (OutputStream out = new FileOutputStream(sig)) {
			CifradoXML.encrypt(password, new ByteArrayInputStream(forged), out);
		}

		request.getPfx().getParentFile().mkdirs();
		assertFalse(new ActivatorPFX().activatePFXSignCert(CODES, sig, PIN.toCharArray(), request.getPfx())
				.getUploadResponse().isSuccess());
		assertFalse(new IssuedCertDownloader().isSignCertEmitted(request.getCsr(), locator));
	}

	@Test
	void aSignedXmlSentAsPlainTextIsReadAsItIs() throws Exception {
		String xml = "<ApplicationForm><localizator>ARPF-0001</localizator></ApplicationForm>";
		String mime = "From: ra@anf.test\r\nSubject: sig\r\nMIME-Version: 1.0\r\nContent-Type: multipart/signed; "
				+ "protocol=\"application/pkcs7-signature\"; micalg=sha-256; boundary=\"b\"\r\n\r\n--b\r\nContent-Type: text/xml\r\n"
				+ "Content-Transfer-Encoding: 7bit\r\nContent-Disposition: attachment; filename=\"ARPF-0001.xml\"\r\n\r\n" + xml + "\r\n--b\r\nContent-Type: application/pkcs7-signature\r\n"
				+ "Content-Transfer-Encoding: base64\r\n\r\nAAAA\r\n--b--\r\n";
		ByteArrayOutputStream sig = new ByteArrayOutputStream();
		sig.write(mime.getBytes(StandardCharsets.US_ASCII));
		assertEquals(xml, new SigFileDecoder().getSigXMLContent(sig));
	}
}
