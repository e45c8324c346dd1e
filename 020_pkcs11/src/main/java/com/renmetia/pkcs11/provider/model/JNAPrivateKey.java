/*
 * Stands in for a private key whose material stays on the token. It carries the object handle and
 * CKA_ID, plus the session used to sign with it. The modulus is kept only to report the key size.
 */
package com.renmetia.pkcs11.provider.model;

import java.math.BigInteger;
import java.security.PrivateKey;

/**
 * Llave privada que no sale del token: el handle del objeto PKCS#11 y la sesión con la que se usa.
 */
public class JNAPrivateKey implements PrivateKey {
	private static final long serialVersionUID = 1L;

	/**
	 * Not serialized, since a session handle means nothing outside the running module.
	 */
	private transient Session session;
	private final long keyHandle;
	private byte[] id;
	private final BigInteger modulus;
	private final String algorithm;

	public JNAPrivateKey(Session session, long keyHandle, byte[] id, BigInteger modulus, String algorithm) {
		this.session = session;
		this.keyHandle = keyHandle;
		this.id = id;
		this.modulus = modulus;
		this.algorithm = algorithm;
	}

	public Session getSession() {
		return session;
	}

	/** cambia la sesión y devuelve la anterior */
	public Session setSession(Session session) {
		Session old = this.session;
		this.session = session;
		return old;
	}

	public long getKeyHandle() {
		return keyHandle;
	}

	public byte[] getId() {
		return id;
	}

	public void setId(byte[] id) {
		this.id = id;
	}

	public int getKeySize() {
		// Taken from the modulus: a 2048-bit modulus gives 2048, and a null modulus gives 0.
		return modulus == null ? 0 : modulus.bitLength();
	}

	@Override
	public String getAlgorithm() {
		return algorithm;
	}

	@Override
	public String getFormat() {
		return null;
	}

	@Override
	public byte[] getEncoded() {
		// No encoding is exposed, which the Key contract allows; getFormat returns null to match.
		return null;
	}

	@Override
	public String toString() {
		return "JNAPrivateKey [" + algorithm + " " + getKeySize() + " bits, handle " + keyHandle + ", id "
				+ (id == null ? null : new String(id)) + ", " + session + "]";
	}
}
