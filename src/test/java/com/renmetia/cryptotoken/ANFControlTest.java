/*
 * Exercises the token operations through the ANFControl singleton, against a SoftHSM2-backed
 * PKCS#11 module linked in once before all tests and against PKCS#12 files written to a per-test
 * temporary folder. A CA certificate, made once, signs the certificates the tests import. PINs are
 * entered through the program's on-screen keyboard: keyboard polls the open windows until it is
 * shown and enabled, and type learns the shuffled digit layout by pressing every key once before
 * typing. This lets a background thread answer PIN prompts while the test thread is blocked inside
 * a token call. fx, keyboard and type are package-visible and are also used by
 * ANFControlServerTest.
 */
package com.renmetia.cryptotoken;

import static anf.jfxclient.FxTests.onFx;
import static anf.jfxclient.FxTests.startFx;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renmetia.cryptotoken.api.tkmanager.exception.NOPINException;
import com.renmetia.cryptotoken.api.token.SmartCardInfo;
import com.renmetia.cryptotoken.config.Confis;
import com.renmetia.cryptotoken.filecert.FileCertUtils;
import com.renmetia.cryptotoken.tkmanager.ManagerType;
import com.renmetia.cryptotoken.tkmanager.token.detect.TokenDetectorClient;
import com.renmetia.cryptotoken.ui.keyboard.handler.KeyBoardHandler;
import com.renmetia.javafx.wrapper.JavaFxFacade;
import com.renmetia.pkcs11.jna.CKF;
import com.renmetia.pkcs11.jna.P11Manager;
import com.renmetia.pkcs11.jna.SoftHsmToken;
import com.renmetia.pkcs11.provider.JNAProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The token jobs of the main program through ANFControl, as 001 calls it: the ST module is
 * PKCS11Libs/ST/stpkcs11.so under the working folder, linked to SoftHSM2.
 */
class ANFControlTest {

	/**
	 * caKeys' private key signs every issued certificate; ca is placed in the chains passed to
	 * importCertificate.
	 */
	private static KeyPair caKeys;
	private static X509Certificate ca;

	@TempDir
	File dir;

	@BeforeAll
	static void token() throws Exception {
		SoftHsmToken.linkST();
		caKeys = keys();
		X500Name name = new X500Name("CN=Test CA");
		// A self-signed certificate valid for one day (86400000 ms = 24 h), with a critical
		// basicConstraints extension marking it as a CA.
		ca = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(),
				new Date(System.currentTimeMillis() + 86400000L), name, caKeys.getPublic())
				.addExtension(Extension.basicConstraints, true, new BasicConstraints(true))
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate())));
	}

	private static KeyPair keys() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(1024);
		return kpg.generateKeyPair();
	}

	/**
	 * The serial number comes from System.nanoTime so certificates made in the same run differ.
	 * When subject equals issuer and signer is the subject's own key, the result is self-signed,
	 * as in pfxListImportAndExport.
	 */
	private static X509Certificate cert(X500Name subject, PublicKey key, X500Name issuer, PrivateKey signer) throws Exception {
		return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(issuer,
				BigInteger.valueOf(System.nanoTime()), new Date(), new Date(System.currentTimeMillis() + 86400000L), subject, key)
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(signer)));
	}

	/** JavaFX as the program runs it: JavaFxFacade's primary stage, made here if another test started the toolkit */
	static void fx() throws Exception {
		if (JavaFxFacade.getPrimaryStage() == null) {
			startFx();
			onFx(() -> {
				JavaFxFacade.setThePrimaryStage(new Stage());
				return null;
			});
		}
	}

	/** the root of the virtual keyboard once it shows */
	static Parent keyboard() throws Exception {
		// Tries up to 300 times, 100 ms apart (about 30 s). A window only counts once it is
		// showing, holds #passwordField, and its #grid is enabled, so a keyboard that is not yet
		// ready for input is not returned. Throws IllegalStateException when time runs out.
		for (int i = 0; i < 300; i++) {
			Parent root = onFx(() -> {
				for (Window w : Window.getWindows()) {
					if (w.isShowing() && w.getScene() != null && w.getScene().getRoot().lookup("#passwordField") != null
							&& !w.getScene().getRoot().lookup("#grid").isDisabled()) {
						return w.getScene().getRoot();
					}
				}
				return null;
			});
			if (root != null) {
				return root;
			}
			Thread.sleep(100);
		}
		throw new IllegalStateException("no keyboard");
	}

	/**
	 * The box's child at index is cast to Button; a child of another type throws
	 * ClassCastException.
	 */
	private static Button button(Parent root, String box, int index) {
		return (Button) ((Pane) root.lookup(box)).getChildren().get(index);
	}

	/** types the PIN with the keyboard's buttons (shuffled: each number key is fired once to learn its digit) and accepts */
	static void type(Parent root, String pin) throws Exception {
		// Everything runs in one FX-thread block, so the field cannot change between pressing a
		// key and reading it.
		onFx(() -> {
			TextField field = (TextField) root.lookup("#passwordField");
			button(root, "#actionsBox", 2).fire();
			Map<Character, Button> keys = new HashMap<>();
			for (String box : new String[] { "#topKeyBox", "#centerKeyBox", "#bottomKeyBox" }) {
				for (Node key : ((Pane) root.lookup(box)).getChildren()) {
					((Button) key).fire();
					// Relies on the field being empty before each press, so that charAt(0) is the
					// digit of the key just fired; firing pinRightBox's first button after each
					// key keeps it that way.
					keys.put(field.getText().charAt(0), (Button) key);
					button(root, "#pinRightBox", 0).fire();
				}
			}
			// A character that no key produced gives a null button and a NullPointerException, so
			// the PIN must be digits only.
			for (char c : pin.toCharArray()) {
				keys.get(c).fire();
			}
			button(root, "#actionsBox", 3).fire();
			return null;
		});
	}

	/** types the PIN each time the keyboard shows, until stopped */
	private static Thread typist(String pin) {
		// Types into each keyboard that shows, then sleeps 1 s so the same window is not typed
		// into again while it closes. An interrupt during sleep, or keyboard's timeout, ends the
		// loop through the catch. It is a daemon thread so it never keeps the JVM alive.
		Thread t = new Thread(() -> {
			try {
				while (true) {
					type(keyboard(), pin);
					Thread.sleep(1000);
				}
			} catch (Exception stopped) {
				// interrupted when the job is done
			}
		});
		t.setDaemon(true);
		t.start();
		return t;
	}

	@Test
	void startsAndDetectsNoReaderNorTrayApp() throws Exception {
		List<SmartCardInfo> cards = new ArrayList<>();
		ANFControl control = ANFControl.get();
		assertNotNull(control);
		control.addUpdateClient(new TokenDetectorClient() {
			public Object onUsbDetect(List<File> usbs) {
				return null;
			}

			public Object onCardDetect(List<SmartCardInfo> found) {
				cards.addAll(found);
				return null;
			}

			public Object onCentralCertDetect(String user) {
				return null;
			}
		});
		// The 2.5 s sleep gives the detector threads time to report. With no card reader the
		// listener adds nothing, and with no tray app the server instance has no token.
		control.startTokenDetectorThreads(false, true, true, true);
		Thread.sleep(2500);
		assertTrue(cards.isEmpty());
		assertEquals(0, control.getInstance(ManagerType.SERVER).getTokenCount());
	}

	@Test
	void listsTheSoftHsmTokenAndItsCertificates() throws Exception {
		// a key and its certificate written on the token beforehand
		KeyStore p11 = KeyStore.getInstance("PKCS11", new JNAProvider(new P11Manager(SoftHsmToken.MODULE), SoftHsmToken.slot()));
		p11.load(null, SoftHsmToken.PIN.toCharArray());
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", p11.getProvider());
		kpg.initialize(new RSAKeyGenParameterSpec(1024, RSAKeyGenParameterSpec.F4));
		KeyPair kp = kpg.generateKeyPair();
		X509Certificate cert = cert(new X500Name("CN=Eva Prueba"), kp.getPublic(), new X500Name("CN=Test CA"), caKeys.getPrivate());
		p11.setKeyEntry("eva", kp.getPrivate(), null, new X509Certificate[] { cert });
		try {
			// updateInstance rebuilds the ST instance so it sees the entry just written. The
			// finally block deletes the entry so alias lists in other tests do not contain it.
			ANFCryptoToken st = ANFControl.get().updateInstance(ManagerType.P11_ST);
			assertEquals(1, st.getTokenCount());
			String serial = st.getSerialNumberToken(0);
			assertTrue(Collections.list(st.getAlias(serial)).contains("eva"));
			assertEquals(cert, st.getCertificate(serial, "eva"));
		} finally {
			p11.deleteEntry("eva");
		}
	}

	@Test
	void pinRequestImportAndRemoveOnTheToken() throws Throwable {
		ANFCryptoToken st = ANFControl.get().getInstance(ManagerType.P11_ST);
		String serial = st.getSerialNumberToken(0);
		// The aliases before the request are kept so the one the request creates can be found as
		// the difference, which must hold exactly one alias.
		List<String> before = Collections.list(st.getAlias(serial));
		fx();
		// Drops anything held for this serial in the keyboard handler, so the PIN has to come from
		// the keyboard typed by the thread started next.
		KeyBoardHandler.remove(serial);
		Thread typist = typist(SoftHsmToken.PIN);

		X500Name subject = new X500Name("CN=Ana Prueba, O=ANF");
		// A 2048-bit key on the token with a one-day validity and an empty attribute set. The
		// result is the DER-encoded request, checked for a valid self-signature and the same
		// subject.
		byte[] csr = st.generateRequest(serial, subject, BigInteger.TEN, new Date(),
				new Date(System.currentTimeMillis() + 86400000L), 2048, new DERSet(), "SHA256withRSA");
		JcaPKCS10CertificationRequest req = new JcaPKCS10CertificationRequest(new PKCS10CertificationRequest(csr));
		assertTrue(req.isSignatureValid(new JcaContentVerifierProviderBuilder().build(req.getPublicKey())));
		assertEquals(subject, req.getSubject());

		List<String> aliases = Collections.list(st.getAlias(serial));
		aliases.removeAll(before);
		assertEquals(1, aliases.size());
		String alias = aliases.get(0);

		X509Certificate issued = cert(subject, req.getPublicKey(), new X500Name("CN=Test CA"), caKeys.getPrivate());
		st.importCertificate(serial, alias, new X509Certificate[] { ca, issued });
		assertArrayEquals(issued.getEncoded(), st.getCertificate(serial, alias).getEncoded());

		st.removeCertificate(serial, alias);
		// The typist is only stopped after removal, since removal may also prompt for the PIN.
		typist.interrupt();
		assertFalse(Collections.list(st.getAlias(serial)).contains(alias));
	}

	@Test
	void wrongPinOnTheKeyboardShowsTheCounter() throws Exception {
		ANFCryptoToken st = ANFControl.get().getInstance(ManagerType.P11_ST);
		String serial = st.getSerialNumberToken(0);
		fx();
		KeyBoardHandler.remove(serial);
		// a login left by another test would let any PIN through
		P11Manager p11 = new P11Manager(SoftHsmToken.MODULE);
		long session = p11.C_OpenSession(SoftHsmToken.slot(), CKF.SERIAL_SESSION);
		p11.getPkcs11().Logout(session);
		p11.C_CloseSession(session);

		// Completed with the text of the first non-empty .message label. The thread types the
		// wrong PIN 0000, then polls up to 100 times, 100 ms apart; once the message shows, it
		// fires the label's sibling at index 1 and the close box's first button so the blocked
		// call below can return.
		CompletableFuture<String> message = new CompletableFuture<>();
		Thread t = new Thread(() -> {
			try {
				Parent root = keyboard();
				type(root, "0000");
				for (int i = 0; i < 100 && !message.isDone(); i++) {
					Thread.sleep(100);
					onFx(() -> {
						Label text = (Label) root.lookup(".message");
						if (text != null && !text.getText().isEmpty()) {
							message.complete(text.getText());
							((Button) ((Pane) text.getParent()).getChildren().get(1)).fire();
							button(root, "#closeBox", 0).fire();
						}
						return null;
					});
				}
			} catch (Exception e) {
				message.completeExceptionally(e);
			}
		});
		t.start();
		// With the keyboard closed after a wrong PIN, the call must fail with NOPINException; the
		// message is then compared with the configured PIN_INCORRECT text, waiting at most 10 s.
		assertThrows(NOPINException.class, () -> st.removeCertificate(serial, "ninguno"));
		assertEquals(Confis.get().getString("PIN_INCORRECT"), message.get(10, TimeUnit.SECONDS));
	}

	@Test
	void pfxListImportAndExport() throws Exception {
		char[] pass = "1234".toCharArray();
		KeyPair kp = keys();
		X500Name subject = new X500Name("CN=Luis Prueba");
		KeyStore p12 = KeyStore.getInstance("PKCS12", "BC");
		p12.load(null, pass);
		// The entry starts out with a self-signed certificate, which the import below replaces
		// with one signed by the test CA.
		p12.setKeyEntry("luis", kp.getPrivate(), pass, new X509Certificate[] { cert(subject, kp.getPublic(), subject, kp.getPrivate()) });
		File pfx = new File(dir, "luis.pfx");
		try (OutputStream out = new FileOutputStream(pfx)) {
			p12.store(out, pass);
		}

		ANFCryptoToken token = ANFControl.get().getInstancePFX(pfx, pass);
		String serial = token.getSerialNumberToken(0);
		assertEquals(Collections.singletonList("luis"), Collections.list(token.getAlias(serial)));

		X509Certificate issued = cert(subject, kp.getPublic(), new X500Name("CN=Test CA"), caKeys.getPrivate());
		token.importCertificate(serial, "luis", new X509Certificate[] { issued, ca });
		// The alias is read from the token again instead of reusing "luis".
		String alias = Collections.list(token.getAlias(serial)).get(0);
		assertArrayEquals(issued.getEncoded(), token.getCertificate(serial, alias).getEncoded());

		// the change is in the file: read it again and export it
		ANFCryptoToken again = ANFControl.get().getInstancePFX(pfx, pass);
		File pem = new File(dir, "luis.pem");
		assertEquals(1, FileCertUtils.exportKeyStoreToPEM(again.getKeyStore(again.getSerialNumberToken(0)), pass, pem));
		X509Certificate[] exported = FileCertUtils.getCertificatesPEM(pem);
		assertArrayEquals(issued.getEncoded(), exported[0].getEncoded());
		assertEquals(1, FileCertUtils.getPrivateKeysPEM(pem).size());
	}

	@Test
	void pfxWithWrongPinIsRefused() throws Exception {
		char[] pass = "1234".toCharArray();
		KeyStore p12 = KeyStore.getInstance("PKCS12", "BC");
		p12.load(null, pass);
		File pfx = new File(dir, "vacio.pfx");
		try (OutputStream out = new FileOutputStream(pfx)) {
			p12.store(out, pass);
		}
		// The file is an empty store saved under 1234; opening it with 9999 must throw a
		// RuntimeException or a subclass.
		assertThrows(RuntimeException.class, () -> ANFControl.get().getInstancePFX(pfx, "9999".toCharArray()));
	}
}
