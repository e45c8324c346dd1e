/*
 * Generates key pairs inside a PKCS#11 token using the mechanism and key type given at
 * construction. An initialize call must come first, since it sets the key size and random source
 * that generateKeyPair reads. Generation runs on the token's last session after login, with both
 * templates sharing one random label as CKA_ID and CKA_LABEL. The public key is rebuilt in
 * software from the token's modulus and its token object destroyed. The private key stays on the
 * token and is returned as a handle in JNAPrivateKey.
 */
package com.renmetia.pkcs11.provider.impl;

import com.renmetia.pkcs11.jna.CKM;
import com.renmetia.pkcs11.jna.CK_ATTRIBUTE;
import com.renmetia.pkcs11.jna.LongRef;
import com.renmetia.pkcs11.jna.PKCS11Exception;
import com.renmetia.pkcs11.provider.model.JNAPrivateKey;
import com.renmetia.pkcs11.provider.model.JNAToken;
import com.renmetia.pkcs11.provider.model.Session;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.RSAPublicKeySpec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JNAKeyPairGenerator extends KeyPairGenerator {
	private static final Logger log = LogManager.getLogger(JNAKeyPairGenerator.class);
	private JNAToken token;
	private RSAKeyGenParameterSpec params;
	private SecureRandom random;
	private long mechanismType;
	private long keyType;

	public JNAKeyPairGenerator(String algorithm, long keyType, long mechanism, JNAToken token) {
		super(algorithm);
		this.mechanismType = mechanism;
		this.token = token;
		this.keyType = keyType;
	}

	@Override
	public void initialize(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
		initialize(params, new SecureRandom());
	}

	@Override
	public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
		super.initialize(params, random);
		// Only RSAKeyGenParameterSpec is accepted; any other spec, including null, throws.
		if (params instanceof RSAKeyGenParameterSpec rsa) {
			this.params = rsa;
			this.random = random;
		} else
			throw new InvalidAlgorithmParameterException("INVALID_KEY_GEN_ALGORITHM");
	}

	@Override
	public void initialize(int keysize, SecureRandom random) {
		// The int form always uses public exponent F4, 65537.
		this.params = new RSAKeyGenParameterSpec(keysize, RSAKeyGenParameterSpec.F4);
		this.random = random;
	}

	@Override
	public KeyPair generateKeyPair() {
		Session session = this.token.getLastSession();
		this.token.ensureLoggedIn(session);
		// Key pair generation mechanisms take no parameter, hence null.
		CKM mechanism = new CKM(mechanismType, null);
		int keySize = this.params.getKeysize();
		String label  = random();
		CK_ATTRIBUTE[] publicKeyTemplate = publicKeyTemplate(keySize, label);
		CK_ATTRIBUTE[] privateKeyTemplate = privateKeyTemplate(keySize, label);
		LongRef publicKey = new LongRef(); // Gets public key handle
		LongRef privateKey = new LongRef(); // Gets private key handle
		log.info("Generating {} key pair with label {}", this.getAlgorithm(), label);
		this.token.p11().C_GenerateKeyPair(session.id(), mechanism, publicKeyTemplate, privateKeyTemplate, publicKey,
				privateKey);
		log.info("{} Key Pair generated, private key obj handle: {}, public key object handle: {}", getAlgorithm(),
				privateKey.value, publicKey.value);
		// Must run before the destroy below, since it reads the modulus from the public key
		// object.
		RSAPublicKey pubKey = buildPublicKeyObject(session, publicKey);
		log.info("destruyendo objeto pkcs11 de llave publica con id: {}", publicKey.value);
		this.token.p11().C_DestroyObject(session.id(), publicKey.value);
		// The label bytes passed here match the CKA_ID given to the token; the label holds only
		// base-32 digits, so the platform charset does not change them.
		JNAPrivateKey privKey = new JNAPrivateKey(session, privateKey.value, label.getBytes(), pubKey.getModulus(),
				this.getAlgorithm());
		return new KeyPair(pubKey, privKey);
	}

	private CK_ATTRIBUTE[] privateKeyTemplate(int keySize, String label) {
		// The private key object is kept on the token, non-extractable and sensitive, so only its
		// handle is ever used, and it is allowed to sign.
		return new CK_ATTRIBUTE[] {
				new CK_ATTRIBUTE(0L, Long.valueOf(3L)), // CKA_CLASS = CKO_PRIVATE_KEY
				new CK_ATTRIBUTE(1L, Boolean.valueOf(true)), // CKA_TOKEN
				new CK_ATTRIBUTE(354L, Boolean.valueOf(false)), // CKA_EXTRACTABLE
				new CK_ATTRIBUTE(2L, Boolean.valueOf(true)), // CKA_PRIVATE
				new CK_ATTRIBUTE(259L, Boolean.valueOf(true)), // CKA_SENSITIVE
				new CK_ATTRIBUTE(264L, Boolean.valueOf(true)), // CKA_SIGN
				new CK_ATTRIBUTE(256L, Long.valueOf(keyType)), // CKA_KEY_TYPE
				new CK_ATTRIBUTE(258L, label), // CKA_ID
				new CK_ATTRIBUTE(3L, label), // CKA_LABEL
		};
	}

	
	private CK_ATTRIBUTE[] publicKeyTemplate(int keySize, String label) {
		// Key size and exponent go in the public template, where the token takes the RSA
		// generation parameters; this template leaves CKA_TOKEN unset.
		return new CK_ATTRIBUTE[] {
				new CK_ATTRIBUTE(0L, Long.valueOf(2L)), // CKA_CLASS = CKO_PUBLIC_KEY
				new CK_ATTRIBUTE(266L, Boolean.valueOf(true)), // CKA_VERIFY
				new CK_ATTRIBUTE(289L, Integer.valueOf(keySize)), // CKA_MODULUS_BITS
				new CK_ATTRIBUTE(290L, RSAKeyGenParameterSpec.F4), // CKA_PUBLIC_EXPONENT
				new CK_ATTRIBUTE(256L, Long.valueOf(keyType)), // CKA_KEY_TYPE
				new CK_ATTRIBUTE(258L, label), // CKA_ID
				new CK_ATTRIBUTE(3L, label), // CKA_LABEL
		};
	}

	private RSAPublicKey buildPublicKeyObject(Session session, LongRef publicKey) {
		// Created without a value; C_GetAttributeValue fills pValue with the modulus bytes.
		CK_ATTRIBUTE pubKeyValue = new CK_ATTRIBUTE(288L); // CKA_MODULUS
		this.token.p11().C_GetAttributeValue(session.id(), publicKey.value, new CK_ATTRIBUTE[] { pubKeyValue });
		// Signum 1 reads the bytes as an unsigned big-endian number, so a modulus whose top bit is
		// set stays positive; the exponent is taken as F4, as in the template.
		RSAPublicKeySpec publicKeySpec = new RSAPublicKeySpec(new BigInteger(1, pubKeyValue.pValue),
				RSAKeyGenParameterSpec.F4);
		KeyFactory keyFactory;
		try {
			keyFactory = KeyFactory.getInstance("RSA");
			RSAPublicKey pubKey = (RSAPublicKey) keyFactory.generatePublic(publicKeySpec);
			return pubKey;
		} catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
			// generateKeyPair cannot declare checked exceptions, so failures are wrapped in the
			// unchecked PKCS11Exception.
			throw new PKCS11Exception(32L, e);
		}
	}
	private String random() {
		// Takes 130 bits from the random source set by initialize, writes them in base 32 (up to
		// 26 digits, 0-9 and a-v) and keeps the first 10 characters.
		return new BigInteger(130, random).toString(32).substring(0, 10);
	}
}
