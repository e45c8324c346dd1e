package com.renmetia.cryptotoken;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.renmetia.cryptotoken.api.tkmanager.exception.ANFCentralServerError;
import com.renmetia.cryptotoken.auth.PasswordContainer;
import com.renmetia.cryptotoken.auth.PasswordContainerFactory;
import com.renmetia.cryptotoken.device.CertificateInfo;
import com.renmetia.cryptotoken.impl.ANFCryptoTokenImpl;
import com.renmetia.cryptotoken.server.impl.CentralServerControllerImpl;
import com.renmetia.cryptotoken.tkmanager.ManagerType;
import com.renmetia.cryptotoken.tkmanager.TKManagerRemote;
import com.renmetia.cryptotoken.ui.keyboard.handler.KeyBoardHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.central.CentralServer;
import stubs.testca.TestCA;
import stubs.tray.TrayApp;

/**
 * ManagerType.SERVER through ANFControl as the program wires it: the tray app tells the token detector who is
 * logged in (stubs.tray.TrayApp on 127.0.0.1:6425, the port TrayIconClient names: skipped if taken) and that
 * user's keys are on the central remote-key stand-in (stubs.central.CentralServer).
 */
class ANFControlServerTest {

	@TempDir
	static File dir;
	private static TrayApp tray;
	private static CentralServer central;
	private static X509Certificate previa;

	@BeforeAll
	static void start() throws Exception {
		try {
			// The constructor fails with IOException when port 6425 is taken, and then every test
			// here is skipped.
			tray = new TrayApp("ana", "secreto");
		} catch (IOException e) {
			assumeTrue(false, "port 6425 busy");
		}
		// The server's users: ana (with a mail) and luis, each with a password.
		Files.writeString(new File(dir, "users.properties").toPath(), "ana=secreto\nana.mail=ana@example.org\nluis=clave\n");
		KeyPair kp = keys();
		previa = TestCA.get().issue(new X500Name("CN=Ana Prueba"), kp.getPublic(), 30, List.of());
		// ana's store starts with the single entry "previa", which the removal test expects to be
		// all that is left.
		store("ana", "secreto", Map.of("previa", new Object[] { kp, previa }));
		// Port 0 takes a free port; the last argument is the session length in seconds, 600 here
		// and 1 in the short-session test.
		central = new CentralServer(dir, 0, 600);
		central.start();
		// the server first: a running detector logs the tray user in as soon as the tray app answers
		ANFControl.get().configureServerManager(central.getUrl());
		tray.start();
	}

	@AfterAll
	static void stop() throws IOException {
		if (tray != null) {
			tray.stop();
			central.stop();
			// no tray app any more: the server instance is left with no token, as other tests expect
			ANFControl.get().updateInstance(ManagerType.SERVER);
		}
	}

	private static KeyPair keys() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(1024);
		return kpg.generateKeyPair();
	}

	/** the user's PKCS#12 on the server: alias -> {key pair, certificate}, each key under PIN 1111 */
	private static void store(String user, String password, Map<String, Object[]> entries) throws Exception {
		KeyStore p12 = KeyStore.getInstance("PKCS12");
		// Loading from null creates an empty keystore.
		p12.load(null, null);
		for (Map.Entry<String, Object[]> e : entries.entrySet()) {
			// Each chain is the entry's certificate followed by the test CA. Every call rewrites
			// the user's whole .p12.
			p12.setKeyEntry(e.getKey(), ((KeyPair) e.getValue()[0]).getPrivate(), "1111".toCharArray(),
					new Certificate[] { (Certificate) e.getValue()[1], TestCA.get().getCertificate() });
		}
		try (OutputStream out = new FileOutputStream(new File(dir, user + ".p12"))) {
			p12.store(out, password.toCharArray());
		}
	}

	/** a PIN, PUK or code handed to the keyboard handler as if typed */
	private static void typed(String id, String value) {
		PasswordContainer c = PasswordContainerFactory.getContainer();
		c.setPassword(value);
		// The keyboard handler supplies the value when a prompt with this id comes up, so it must
		// be set before the call that asks.
		KeyBoardHandler.add(id, c);
	}

	/** the tray user's server token, once the detector has picked up the user */
	private static ANFCryptoToken serverToken() throws Exception {
		// Called by each test; then waits up to 10 s (50 × 200 ms) for the detector to log the
		// tray user in.
		ANFControl.get().startTokenDetectorThreads(false, false, false, true);
		for (int i = 0; i < 50; i++) {
			ANFCryptoToken token = ANFControl.get().getInstance(ManagerType.SERVER);
			if (token.getTokenCount() == 1) {
				return token;
			}
			Thread.sleep(200);
		}
		throw new IllegalStateException("no server token");
	}

	/** the program's listing: alias -> certificate */
	private static Map<String, X509Certificate> certificates(ANFCryptoToken token) {
		// A TreeMap keeps the aliases sorted, so keySet can be compared with a List.
		Map<String, X509Certificate> certs = new TreeMap<>();
		for (CertificateInfo info : ANFControl.get().getDeviceManager().getCertificates(token)) {
			certs.put(info.getAlias(), info.getCert());
		}
		return certs;
	}

	@Test
	void trayUserAndHerCertificatesOnTheCentralServer() throws Exception {
		ANFCryptoToken token = serverToken();
		assertEquals("ana", token.getSerialNumberToken(0));
		assertEquals(previa, certificates(token).get("previa"));
		// 32 bytes asked for, 32 bytes back.
		assertEquals(32, token.generateSecretKey("ana", 32).getEncoded().length);
	}

	@Test
	void keyPairCertificateSignaturePinChangeAndRemoval() throws Throwable {
		ANFCryptoToken token = serverToken();
		String user = token.getSerialNumberToken(0);
		X500Name subject = new X500Name("CN=Ana Firma, O=ANF");
		// A new key's PIN goes under "user-alias" and its PUK under "user-alias-puk".
		typed(user + "-firma", "1234");
		typed(user + "-firma-puk", "87654321");
		JcaPKCS10CertificationRequest csr = new JcaPKCS10CertificationRequest(token.getTKManager(0).generateRequest("firma",
				subject, BigInteger.TEN, new Date(), new Date(System.currentTimeMillis() + 86400000L), 1024, new DERSet(), "SHA256withRSA"));
		assertTrue(csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getPublicKey())));
		assertEquals(subject, csr.getSubject());

		X509Certificate cert = TestCA.get().issue(subject, csr.getPublicKey(), 30, List.of());
		// The import's PIN is asked for under the bare alias.
		typed("firma", "1234");
		// The chain is passed CA first, then the leaf.
		token.importCertificate(user, "firma", new X509Certificate[] { TestCA.get().getCertificate(), cert });
		assertEquals(cert, certificates(token).get("firma"));

		byte[] data = "datos a firmar".getBytes(StandardCharsets.UTF_8);
		typed(user + "-firma", "1234");
		Signature verify = Signature.getInstance("SHA256withRSA");
		verify.initVerify(cert);
		verify.update(data);
		assertTrue(verify.verify(token.signData(user, "firma", data, "SHA256withRSA")));

		// the code the server sends is typed on the keyboard when it asks for it
		ANFControlTest.fx();
		// Old PIN, new PIN and new PUK are all set before changePIN, which holds this thread while
		// it runs.
		typed(user + "-firmaold-pin", "1234");
		typed(user + "-firmanew-pin", "5678");
		typed(user + "-firmanew-puk", "11223344");
		// changePIN runs on the test thread, so the server's code is typed from a separate thread.
		Thread typist = new Thread(() -> {
			try {
				ANFControlTest.type(ANFControlTest.keyboard(), central.getSentCode("ana"));
			} catch (Exception e) {
				// no keyboard: the PIN change fails below
			}
		});
		typist.start();
		assertTrue(token.changePIN(user, "firma"));
		assertTrue(token.verifyData(user, "firma", data, token.signData(user, "firma", data, "SHA256withRSA", "5678".toCharArray()),
				"SHA256withRSA"));
		// After the change the server refuses the old PIN with a message ending in PIN_ERROR.
		ANFCentralServerError oldPin = assertThrows(ANFCentralServerError.class,
				() -> token.signData(user, "firma", data, "SHA256withRSA", "1234".toCharArray()));
		assertTrue(oldPin.getMessage().endsWith("PIN_ERROR"));

		token.removeCertificate(user, "firma");
		// Only "previa" is left, so ana's store ends as it began.
		assertEquals(List.of("previa"), List.copyOf(certificates(token).keySet()));
	}

	@Test
	void wrongPasswordIsRefusedAndAnExpiredSessionRenewed() throws Exception {
		ANFCentralServerError e = assertThrows(ANFCentralServerError.class, () -> ANFControl.get().getServer("luis", "mala"));
		assertTrue(e.getMessage().contains("ERR_SERVER_LOGIN_FAILED"));

		// a manager composed as getServer composes it, on a server whose sessions last one second
		CentralServer shortSessions = new CentralServer(dir, 0, 1);
		shortSessions.start();
		try {
			// Built by hand rather than through getServer, so it talks to the short-session
			// server.
			ANFCryptoToken token = new ANFCryptoTokenImpl(new TKManagerRemote(new CentralServerControllerImpl(shortSessions.getUrl(), "luis", "clave")));
			assertEquals(List.of(), Collections.list(token.getAlias("luis")));
			// a key and certificate put on the server meanwhile, listed after the session has expired
			KeyPair kp = keys();
			store("luis", "clave", Map.of("nueva", new Object[] { kp, TestCA.get().issue(new X500Name("CN=Luis"), kp.getPublic(), 30, List.of()) }));
			// 1.5 s is past the 1 s session, so this listing needs a renewed session and must show
			// the entry stored meanwhile.
			Thread.sleep(1500);
			assertEquals(List.of("nueva"), Collections.list(token.getAlias("luis")));
		} finally {
			shortSessions.stop();
		}
	}
}
