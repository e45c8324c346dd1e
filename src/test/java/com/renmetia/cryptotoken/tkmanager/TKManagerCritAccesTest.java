package com.renmetia.cryptotoken.tkmanager;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renmetia.cert.utils.AgregarProveedor;
import com.renmetia.cryptotoken.api.tkmanager.exception.PINLOCKEDException;
import com.renmetia.cryptotoken.auth.PasswordContainer;
import com.renmetia.cryptotoken.auth.PasswordContainerFactory;
import com.renmetia.cryptotoken.tkmanager.params.UnlockPINParamsImpl;
import com.renmetia.cryptotoken.ui.keyboard.handler.KeyBoardHandler;

import java.io.File;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * PIN and PUK of a PlugAndSign store (a file on the USB drive): wrong PINs are counted in the file
 * and lock the entry; the PUK sets a new PIN.
 */
class TKManagerCritAccesTest {

	private static final String ALIAS = "12345";

	@TempDir
	File drive;

	@Test
	void wrongPinsLockTheEntryAndThePukUnlocksIt() throws Exception {
		AgregarProveedor.agregarBouncyCastleProvider();
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(1024);
		KeyPair kp = kpg.generateKeyPair();
		X500Name name = new X500Name("CN=Ana Test");
		X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
				BigInteger.valueOf(77), new Date(), new Date(System.currentTimeMillis() + 86400000L), name,
				kp.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));

		TKManagerCritAcces tk = new TKManagerCritAcces(drive, "1234ABCD");
		String pinId = tk.getKeyBoardId(ALIAS);
		typed(pinId, "1111");
		typed(tk.getPukId("77", ALIAS), "87654321");
		tk.saveKeyPairInStore("import", ALIAS, new X509Certificate[] { cert }, kp.getPrivate(), 1024);

		typed(pinId, "0000");
		for (int i = 0; i < tk.MAX_PIN; i++) {
			assertNull(tk.getPrivateKey(ALIAS));
		}
		// the count is in the store file: a fresh manager on the same drive sees the entry locked
		TKManagerCritAcces again = new TKManagerCritAcces(tk.getUSB(), tk.getStorePath());
		assertThrows(PINLOCKEDException.class, () -> again.getPrivateKey(ALIAS));

		assertFalse(again.unlockPIN(new UnlockPINParamsImpl(ALIAS, "77", "11111111".toCharArray(), "2222".toCharArray())));
		assertTrue(again.unlockPIN(new UnlockPINParamsImpl(ALIAS, "77", "87654321".toCharArray(), "2222".toCharArray())));
		typed(pinId, "2222");
		assertArrayEquals(kp.getPrivate().getEncoded(), again.getPrivateKey(ALIAS).getEncoded());

		// a PIN change asks the PUK, so that the PUK unlocks the new PIN: a wrong one changes nothing
		String changePuk = tk.getPukId("77", ALIAS) + "-change-pin";
		typed(changePuk, "11111111");
		assertFalse(again.changePIN(ALIAS, "2222".toCharArray(), "3333".toCharArray(), null));
		typed(changePuk, "87654321");
		assertTrue(again.changePIN(ALIAS, "2222".toCharArray(), "3333".toCharArray(), null));

		// wrong old PINs of a PIN change count as well: then the right one is refused
		for (int i = 0; i < tk.MAX_PIN; i++) {
			assertFalse(again.changePIN(ALIAS, "0000".toCharArray(), "4444".toCharArray(), null));
		}
		assertThrows(PINLOCKEDException.class, () -> again.changePIN(ALIAS, "3333".toCharArray(), "4444".toCharArray(), null));
		assertTrue(again.unlockPIN(new UnlockPINParamsImpl(ALIAS, "77", "87654321".toCharArray(), "4444".toCharArray())));
	}

	private static void typed(String id, String value) {
		PasswordContainer c = PasswordContainerFactory.getContainer();
		c.setPassword(value);
		KeyBoardHandler.add(id, c);
	}
}
