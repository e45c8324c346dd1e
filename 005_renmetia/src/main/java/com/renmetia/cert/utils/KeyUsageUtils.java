package com.renmetia.cert.utils;

/**
 * Lectura del array de X509Certificate.getKeyUsage(): [0] digitalSignature, [1] nonRepudiation,
 * [2] keyEncipherment, [3] dataEncipherment.
 */
public class KeyUsageUtils {

	/** Certificado de autenticacion: digitalSignature. */
	public static boolean isAuthentication(boolean[] keyUsage) {
		return has(keyUsage, 0);
	}

	/** Certificado de firma: nonRepudiation (contentCommitment). */
	public static boolean isDigitalSignature(boolean[] keyUsage) {
		return has(keyUsage, 1);
	}

	/** Certificado de cifrado: keyEncipherment o dataEncipherment. */
	public static boolean isCipher(boolean[] keyUsage) {
		return has(keyUsage, 2) || has(keyUsage, 3);
	}

	private static boolean has(boolean[] keyUsage, int bit) {
		// A null array, or one too short for the bit, counts as not set.
		return keyUsage != null && keyUsage.length > bit && keyUsage[bit];
	}
}
