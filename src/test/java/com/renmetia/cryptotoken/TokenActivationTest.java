/*
 * Runs certificate activation and download end to end against a PKCS#11 token reached through the
 * P11_ST manager. Setup links the token module, calls RaStandIn.server() and ANFControlTest.fx(),
 * reads the token serial, and starts a thread that keeps typing the token PIN. Each test looks up
 * an example request and activates it with its codes. It then checks that the certificate was
 * issued, downloads it onto the token, and opens the token as a KeyStore to check the stored entry
 * against the test CA and the locator. Both tests use the serial and the typing thread, so setup
 * has to run first.
 */
package com.renmetia.cryptotoken;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import anf.jfxclient.api.ActivatorPKCS11;
import anf.jfxclient.api.CertRequestDataBuilder;
import anf.jfxclient.api.IssuedCertDownloader;
import anf.jfxclient.models.CertAuthData;
import anf.jfxclient.models.CertRequestData;
import anf.jfxclient.models.CertRequestDataTypeEnum;
import anf.jfxclient.models.DownloadCertificateResult;

import com.renmetia.cryptotoken.oid.OIDUtils;
import com.renmetia.cryptotoken.tkmanager.ManagerType;
import com.renmetia.cryptotoken.ui.keyboard.handler.KeyBoardHandler;
import com.renmetia.pkcs11.jna.P11Manager;
import com.renmetia.pkcs11.jna.SoftHsmToken;
import com.renmetia.pkcs11.provider.JNAProvider;

import java.io.File;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.ra.RaStandIn;
import stubs.testca.TestCA;

/**
 * Activation onto the SoftHSM2 token (ST module at PKCS11Libs/ST/stpkcs11.so) as RequestDataController runs it, the PIN
 * typed on the virtual keyboard, then the poll and the download into the token, against the RA stand-in: a request of
 * the RA API whose profile goes to a smart card (QSEAL_PSD2), and a .sig request of QSCD modality.
 */
class TokenActivationTest {

	/**
	 * Serial of token index 0 under the P11_ST manager, read once in setup and passed to every
	 * activation, download and certificate lookup.
	 */
	private static String serial;
	/**
	 * Kept in a field so that stopTyping can interrupt it once all tests are done.
	 */
	private static Thread typist;

	@BeforeAll
	static void token() throws Exception {
		SoftHsmToken.linkST();
		RaStandIn.server();
		ANFControlTest.fx();
		// The manager is asked for a serial only after the module is linked and
		// ANFControlTest.fx() has run; index 0 selects the first token it reports.
		serial = ANFControl.get().getInstance(ManagerType.P11_ST).getSerialNumberToken(0);
		// Clears whatever KeyBoardHandler keeps under the token serial before any test runs.
		KeyBoardHandler.remove(serial);
		// types the PIN each time the keyboard shows
		typist = new Thread(() -> {
			try {
				// Ends only when an exception leaves the loop; the one-second sleep sets how often
				// the PIN is typed again.
				while (true) {
					ANFControlTest.type(ANFControlTest.keyboard(), SoftHsmToken.PIN);
					Thread.sleep(1000);
				}
			} catch (Exception stopped) {
				// interrupted after the tests
			}
		});
		// As a daemon, a thread still sleeping or waiting cannot keep the JVM alive after the
		// tests end.
		typist.setDaemon(true);
		typist.start();
	}

	@AfterAll
	static void stopTyping() {
		// The interrupt makes the sleep throw InterruptedException, which the loop's catch takes
		// as the end of typing.
		typist.interrupt();
	}

	/**
	 * RaStandIn.request gives the locator for the example file, and the builder resolves it
	 * together with the codes. The asserts then require a PKCS11 request that needs a smart card.
	 * The CSR's parent directory is created because the QSCD test places its .sig file in that
	 * same directory.
	 */
	private static CertRequestData lookup(String example, String codes) throws Exception {
		String locator = RaStandIn.request(example);
		CertRequestData request = new CertRequestDataBuilder().buildRequest(new CertAuthData(locator, "", codes));
		assertEquals(CertRequestDataTypeEnum.PKCS11, request.getRequestType());
		assertTrue(request.smartCardRequired());
		request.getCsr().getParentFile().mkdirs();
		return request;
	}

	/** The token's key entry under the alias holds the certificate the test CA issued for the locator. */
	private static void onToken(String alias, String locator) throws Exception {
		// Opens the token slot as a PKCS11 KeyStore through JNAProvider, and load logs in with the
		// token PIN.
		KeyStore p11 = KeyStore.getInstance("PKCS11", new JNAProvider(new P11Manager(SoftHsmToken.MODULE), SoftHsmToken.slot()));
		p11.load(null, SoftHsmToken.PIN.toCharArray());
		assertTrue(p11.isKeyEntry(alias));
		X509Certificate cert = (X509Certificate) p11.getCertificate(alias);
		// verify throws, and so fails the test, unless the test CA's key signed this certificate.
		cert.verify(TestCA.get().getCertificate().getPublicKey());
		assertEquals(locator, OIDUtils.getLocalizator(cert));
		// The same certificate must also come back through the ANFControl manager by serial and
		// alias, so both read paths agree.
		assertEquals(cert, ANFControl.get().getInstance(ManagerType.P11_ST).getCertificate(serial, alias));
	}

	@Test
	void raRequestForASmartCardIsActivatedAndDownloadedOntoTheToken() throws Exception {
		CertRequestData request = lookup("QSEALPSD2-0001.json", "888888");
		String locator = request.getCertAuthData().getLocator();
		// Activation takes the locator, the codes, the CSR file, the manager type and the token
		// serial, and its upload response must report success.
		assertTrue(new ActivatorPKCS11().activatePKCS11Cert(locator, "888888", request.getCsr(), ManagerType.P11_ST, serial)
				.getUploadResponse().isSuccess());

		IssuedCertDownloader downloader = new IssuedCertDownloader();
		assertTrue(downloader.isCertEmitted(request.getCsr()));
		// The download must report a change, and its alias then names the key entry that onToken
		// inspects.
		DownloadCertificateResult result = downloader.downloadEmittedCertPKSC11(ManagerType.P11_ST, request.getCsr(), true);
		assertTrue(result.isChange());
		onToken(result.getAlias(), locator);
	}

	@Test
	void qscdSigRequestIsActivatedAndDownloadedOntoTheToken() throws Exception {
		CertRequestData request = lookup("ARQSCD-0001.json", "666666");
		String locator = request.getCertAuthData().getLocator();
		// The .sig file sits beside the CSR and is named after the locator; for example, locator L
		// gives L.sig.
		File sig = new File(request.getCsr().getParentFile(), locator + ".sig");
		assertTrue(new ActivatorPKCS11().activatePKCS11SignCert("666666", sig, ManagerType.P11_ST, serial)
				.getUploadResponse().isSuccess());

		IssuedCertDownloader downloader = new IssuedCertDownloader();
		// The sign-certificate path finds the certificate by manager, token serial and locator
		// instead of by CSR file.
		assertTrue(downloader.isSignCertEmitted(ManagerType.P11_ST, serial, locator));
		DownloadCertificateResult result = downloader.downloadSignCert(ManagerType.P11_ST, serial, locator, true);
		assertTrue(result.isChange());
		onToken(result.getAlias(), locator);
	}
}
