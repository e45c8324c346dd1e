package com.renmetia.cryptotoken.utils;

import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.teletrust.TeleTrusTObjectIdentifiers;

/**
 * Nombres de los algoritmos de resumen usados en los sellos de tiempo y firmas CMS.
 */
public class TSPAlgoritmos {

	private static final Map<String, String> NAMES = new HashMap<>();

	static {
		NAMES.put(PKCSObjectIdentifiers.md5.getId(), "MD5");
		NAMES.put(OIWObjectIdentifiers.idSHA1.getId(), "SHA-1");
		NAMES.put(NISTObjectIdentifiers.id_sha224.getId(), "SHA-224");
		NAMES.put(NISTObjectIdentifiers.id_sha256.getId(), "SHA-256");
		NAMES.put(NISTObjectIdentifiers.id_sha384.getId(), "SHA-384");
		NAMES.put(NISTObjectIdentifiers.id_sha512.getId(), "SHA-512");
		NAMES.put(NISTObjectIdentifiers.id_sha3_256.getId(), "SHA3-256");
		NAMES.put(NISTObjectIdentifiers.id_sha3_384.getId(), "SHA3-384");
		NAMES.put(NISTObjectIdentifiers.id_sha3_512.getId(), "SHA3-512");
		NAMES.put(TeleTrusTObjectIdentifiers.ripemd160.getId(), "RIPEMD160");
	}

	/**
	 * @param digestOid OID del algoritmo de resumen
	 * @return el nombre ("SHA-256"), o null si no se conoce
	 */
	public static String getAlgName(String digestOid) {
		return NAMES.get(digestOid);
	}
}
