/*
 * Pairs a PKCS#11 mechanism code with an optional parameter. It names the codes listed here and
 * falls back to hex for all others.
 */
package com.renmetia.pkcs11.jna;

import java.util.Map;

/**
 * Mecanismo PKCS#11 (CK_MECHANISM): tipo y parámetro opcional.
 */
public class CKM {
	public static final long RSA_PKCS_KEY_PAIR_GEN = 0x00000000L;
	public static final long RSA_PKCS = 0x00000001L;
	public static final long SHA1_RSA_PKCS = 0x00000006L;
	public static final long DSA_KEY_PAIR_GEN = 0x00000010L;
	public static final long SHA256_RSA_PKCS = 0x00000040L;
	public static final long SHA384_RSA_PKCS = 0x00000041L;
	public static final long SHA512_RSA_PKCS = 0x00000042L;

	/**
	 * Map.of is immutable and rejects duplicate keys when the class loads, so every constant added
	 * here needs a distinct value.
	 */
	private static final Map<Long, String> NAMES = Map.of(RSA_PKCS_KEY_PAIR_GEN, "CKM_RSA_PKCS_KEY_PAIR_GEN",
			RSA_PKCS, "CKM_RSA_PKCS", SHA1_RSA_PKCS, "CKM_SHA1_RSA_PKCS", DSA_KEY_PAIR_GEN, "CKM_DSA_KEY_PAIR_GEN",
			SHA256_RSA_PKCS, "CKM_SHA256_RSA_PKCS", SHA384_RSA_PKCS, "CKM_SHA384_RSA_PKCS",
			SHA512_RSA_PKCS, "CKM_SHA512_RSA_PKCS");

	public long mechanism;
	/**
	 * Null when the mechanism takes no parameter, which is what the one-argument constructor sets.
	 */
	public byte[] pParameter;

	public CKM(long mechanism) {
		this(mechanism, null);
	}

	public CKM(long mechanism, byte[] pParameter) {
		this.mechanism = mechanism;
		this.pParameter = pParameter;
	}

	/** nombre del mecanismo, o su valor en hexadecimal si no es uno de los que usa el proveedor */
	public static String L2S(long mechanism) {
		// For example, 0x40 gives CKM_SHA256_RSA_PKCS and 0x1041 gives "0x00001041".
		String name = NAMES.get(mechanism);
		return name != null ? name : String.format("0x%08x", mechanism);
	}

	@Override
	public String toString() {
		return L2S(mechanism);
	}
}
