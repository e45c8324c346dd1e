/*
 * Produces a disposable PKCS#12 file. generateKeyPair makes a 2048-bit RSA pair, generateCert
 * self-signs a certificate for its public key, and generateTempPfx stores the private key with
 * that certificate under a fixed alias protected by the PIN. Callers must pass the private key of
 * the same pair the certificate was built from. BouncyCastle is registered before each use,
 * because the PKCS12 store and the certificate converter ask for the "BC" provider.
 */
package com.renmetia.cryptotoken.tkmanager.utils;

import com.renmetia.cert.utils.AgregarProveedor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Genera un PFX temporal con un certificado autofirmado (vista previa de firmas).
 */
public class PfxGenerator {

	private static final String SUBJECT = "CN=Vista previa, O=ANF AC";
	private static final String ALIAS = "preview";

	public KeyPair generateKeyPair() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		return kpg.generateKeyPair();
	}

	public X509Certificate generateCert(KeyPair keyPair) throws Exception {
		AgregarProveedor.agregarBouncyCastleProvider();
		X500Name name = new X500Name(SUBJECT);
		// Example: created at 12:00, the certificate is valid from 11:55 to 12:00 the next day. A
		// verifier whose clock is a few minutes behind still accepts it.
		Date notBefore = new Date(System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(5));
		Date notAfter = new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(1));
		// Subject and issuer are the same name, which makes the certificate self-signed. The
		// serial number is the current time in milliseconds.
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name,
				BigInteger.valueOf(System.currentTimeMillis()), notBefore, notAfter, name, keyPair.getPublic());
		return new JcaX509CertificateConverter().setProvider("BC")
				.getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
	}

	public File generateTempPfx(PrivateKey key, X509Certificate cert, String pin) throws Exception {
		AgregarProveedor.agregarBouncyCastleProvider();
		KeyStore store = KeyStore.getInstance("PKCS12", "BC");
		store.load(null, null);
		// The same PIN protects both the key entry and the whole store.
		store.setKeyEntry(ALIAS, key, pin.toCharArray(), new X509Certificate[] { cert });
		// The file is created in the default temporary directory and is not deleted here, so the
		// caller owns its removal.
		File pfx = File.createTempFile("preview", ".pfx");
		try (OutputStream out = new FileOutputStream(pfx)) {
			store.store(out, pin.toCharArray());
		}
		return pfx;
	}
}
