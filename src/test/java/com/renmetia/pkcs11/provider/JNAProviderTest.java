/*
 * Uses JNAProvider as a JCA provider over the SoftHSM2 test token. The tests load a KeyStore with
 * the PIN, generate key pairs on the token, check its signatures with software providers, store a
 * self-signed certificate under an alias, read it back from a fresh load and delete it. Each load
 * builds a new provider on the one slot fixed before all tests. logout ends the user's login on
 * the token's last session, which the error tests rely on to see a token with no user logged in.
 */
package com.renmetia.pkcs11.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renmetia.pkcs11.jna.CKR;
import com.renmetia.pkcs11.jna.P11Manager;
import com.renmetia.pkcs11.jna.PKCS11Exception;
import com.renmetia.pkcs11.jna.SoftHsmToken;
import com.renmetia.pkcs11.provider.model.JNAPrivateKey;
import com.renmetia.pkcs11.provider.model.JNAToken;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class JNAProviderTest {

	private static final char[] PIN = SoftHsmToken.PIN.toCharArray();
	private static long slot;

	@BeforeAll
	static void token() throws Exception {
		// Bouncy Castle is registered for the raw NONEwithRSA verifier, which is asked for by the
		// provider name "BC".
		Security.addProvider(new BouncyCastleProvider());
		slot = SoftHsmToken.slot();
	}

	private static KeyStore load(char[] pin) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS11", new JNAProvider(new P11Manager(SoftHsmToken.MODULE), slot));
		// Loading with a PIN logs in, so a wrong PIN fails here with PKCS11Exception, as the
		// wrong-PIN test shows.
		store.load(null, pin);
		return store;
	}

	private static KeyPair generate(KeyStore store, int bits) throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", store.getProvider());
		// The exponent is given explicitly as F4 together with the size.
		kpg.initialize(new RSAKeyGenParameterSpec(bits, RSAKeyGenParameterSpec.F4));
		return kpg.genKeyPair();
	}

	private static void logout(KeyStore store) {
		JNAToken token = ((JNAProvider) store.getProvider()).getToken();
		token.p11().getPkcs11().Logout(token.getLastSession().id());
	}

	@Test
	void generateSignStoreReadAndDelete() throws Exception {
		KeyStore store = load(PIN);
		KeyPair kp = generate(store, 2048);

		byte[] data = "datos a firmar".getBytes(StandardCharsets.UTF_8);
		Signature signer = Signature.getInstance("SHA256withRSA", store.getProvider());
		signer.initSign(kp.getPrivate());
		signer.update(data);
		byte[] signature = signer.sign();
		// Verifying with SunRsaSign in software shows that the token produced an ordinary RSA
		// signature.
		Signature verifier = Signature.getInstance("SHA256withRSA", "SunRsaSign");
		verifier.initVerify(kp.getPublic());
		verifier.update(data);
		assertTrue(verifier.verify(signature));

		// autofirmado en el token, como el certificado provisional de 004
		X500Name subject = new X500Name("CN=Prueba SoftHSM, O=ANF");
		// The serial comes from nanoTime, so certificates made at different moments do not share a
		// serial.
		X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
				subject, BigInteger.valueOf(System.nanoTime()), new Date(), new Date(System.currentTimeMillis() + 86400000L),
				subject, kp.getPublic()).build(new JcaContentSignerBuilder("SHA384withRSA").setProvider(store.getProvider())
						.build(kp.getPrivate())));
		// The token-made certificate signature, here with SHA-384, must check against the public
		// key.
		cert.verify(kp.getPublic());
		// The entry is stored with a null password and a chain of the one certificate.
		store.setKeyEntry("firma", kp.getPrivate(), null, new Certificate[] { cert });

		// A fresh load must find the entry again: the certificate by alias, the alias by
		// certificate, and a 2048-bit key.
		KeyStore reread = load(PIN);
		assertEquals(cert, reread.getCertificate("firma"));
		assertEquals("firma", reread.getCertificateAlias(cert));
		assertEquals(2048, ((JNAPrivateKey) reread.getKey("firma", PIN)).getKeySize());

		reread.deleteEntry("firma");
		// After the deletion a fresh load lists no alias, and a search for a private key by the
		// alias bytes finds nothing, so the key object is gone from the token as well.
		KeyStore after = load(PIN);
		assertFalse(after.containsAlias("firma"));
		JNAToken token = ((JNAProvider) after.getProvider()).getToken();
		assertNull(token.p11().findPrivateKey(token.getLastSession().id(), "firma".getBytes()));
	}

	/** TKManagerAbstractStore sizes the generator by key size alone; TKManager.RSA signs with NONEwithRSA, one message after another */
	@Test
	void keySizedGeneratorAndOneRawSignatureAfterAnother() throws Exception {
		KeyStore store = load(PIN);
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", store.getProvider());
		// Only the key size is given, so the provider picks the exponent.
		kpg.initialize(1024);
		KeyPair kp = kpg.genKeyPair();
		Signature signer = Signature.getInstance("NONEwithRSA", store.getProvider());
		Signature verifier = Signature.getInstance("NONEwithRSA", "BC");
		verifier.initVerify(kp.getPublic());
		// The signer is initialised again for each message, and the verifier is reused because
		// verify resets it, so the second message is checked on its own.
		for (String message : List.of("primero", "segundo")) {
			signer.initSign(kp.getPrivate());
			signer.update(message.getBytes(StandardCharsets.UTF_8));
			verifier.update(message.getBytes(StandardCharsets.UTF_8));
			assertTrue(verifier.verify(signer.sign()), message);
		}
	}

	@Test
	void wrongPinGivesPinIncorrect() throws Exception {
		// Any login left by an earlier test is ended first, so the wrong PIN reaches a real login
		// check.
		logout(load(null));
		PKCS11Exception e = assertThrows(PKCS11Exception.class, () -> load("00000000".toCharArray()));
		// The error carries both the numeric code and the PKCS#11 name of that code as its
		// message.
		assertEquals(CKR.PIN_INCORRECT, e.getErrorCode());
		assertEquals("CKR_PIN_INCORRECT", e.getMessage());
	}

	/** TKManagerDNI repite la firma tras un login cuando el mensaje es CKR_USER_NOT_LOGGED_IN */
	@Test
	void signingAfterLogoutAsksForLogin() throws Exception {
		KeyStore store = load(PIN);
		KeyPair kp = generate(store, 1024);
		// The login ends after the key pair is made, so only the signing step finds no user logged
		// in.
		logout(store);
		Signature signer = Signature.getInstance("SHA256withRSA", store.getProvider());
		// The failure is expected as early as initSign, before any data is passed.
		PKCS11Exception e = assertThrows(PKCS11Exception.class, () -> signer.initSign(kp.getPrivate()));
		assertEquals("CKR_USER_NOT_LOGGED_IN", e.getMessage());
	}
}
