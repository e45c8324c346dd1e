package com.renmetia.cryptotoken.oid;

import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import org.bouncycastle.asn1.x509.KeyPurposeId;

/**
 * Maps configuration literals to local usage codes, and those codes to BouncyCastle KeyPurposeId
 * OIDs.
 */
public class ExtendedKeyUsagesUtils {
	
	//Extended key usages literals
	public static final String ANY_EXT_KEY_USAGE_LITERAL = "cualquiera";
	/**
	 * Literals are matched with equals, so case and spacing must be exact.
	 */
	public static final String SERVER_AUTH_EXT_KEY_USAGE_LITERAL = "autentificacion servidor";
	public static final String CLIENT_EXT_KEY_USAGE_LITERAL = "autentificacion cliente";
	public static final String CODE_SIGN_EXT_KEY_USAGE_LITERAL = "firma codigo";
	public static final String EMAIL_EXT_KEY_USAGE_LITERAL = "cifrado correo";
	public static final String IPSEC_END_EXT_KEY_USAGE_LITERAL = "ipsec sistema final";
	public static final String IPSEC_TUNNEL_EXT_KEY_USAGE_LITERAL = "ipsec tunel";
	public static final String IPSEC_USER_EXT_KEY_USAGE_LITERAL = "ipsec usuario";
	public static final String TIME_STAMP_EXT_KEY_USAGE_LITERAL = "sello tiempo";
	public static final String OCSP_EXT_KEY_USAGE_LITERAL = "ocsp";
	
	//Extended key usages
	public static final int ANY_EXT_KEY_USAGE = 0x0;
	/**
	 * These codes are local indices used as switch cases in getExtendedKeyUsageIDs; they must stay
	 * distinct compile-time constants.
	 */
	public static final int SERVER_AUTH_EXT_KEY_USAGE = 0x1;
	public static final int CLIENT_EXT_KEY_USAGE = 0x2;
	public static final int CODE_SIGN_EXT_KEY_USAGE = 0x3;
	public static final int EMAIL_EXT_KEY_USAGE = 0x4;
	public static final int IPSEC_END_EXT_KEY_USAGE = 0x5;
	public static final int IPSEC_TUNNEL_EXT_KEY_USAGE = 0x6;
	public static final int IPSEC_USER_EXT_KEY_USAGE = 0x7;
	public static final int TIME_STAMP_EXT_KEY_USAGE = 0x8;
	public static final int OCSP_EXT_KEY_USAGE = 0x9;
	
	/**
	 * Takes a Set with the literal names of the extended key usages and returns their real values.
	 * Unknown literals are mapped to the "any" usage.
	 * @param literalValues The input Set with literal values of the extended key usages.
	 * @return a Set of Integers with the values of the usages specified in the input Set.
	 */
	public static Set<Integer> getExtendedKeyUsagesValues(Set<String> literalValues) {		
		Set<Integer> intValues = new HashSet<Integer>();
		int currentIntValue;
		// literalValues must not be null. A literal that matches none, a misspelling included,
		// stays 0x0 and so requests any usage: {"ocsp", "OCSP"} gives {0x9, 0x0}.
		for(String value : literalValues) {
			//Looking for the input key usage in order to add the real value to the Set
			currentIntValue=0x0;
			if (ExtendedKeyUsagesUtils.ANY_EXT_KEY_USAGE_LITERAL.equals(value))
				currentIntValue = ANY_EXT_KEY_USAGE;
			if (ExtendedKeyUsagesUtils.SERVER_AUTH_EXT_KEY_USAGE_LITERAL.equals(value))
				currentIntValue = SERVER_AUTH_EXT_KEY_USAGE;
			if (ExtendedKeyUsagesUtils.CLIENT_EXT_KEY_USAGE_LITERAL.equals(value))
				currentIntValue = CLIENT_EXT_KEY_USAGE;
			if (ExtendedKeyUsagesUtils.CODE_SIGN_EXT_KEY_USAGE_LITERAL.equals(value))
				currentIntValue = CODE_SIGN_EXT_KEY_USAGE;
			if (ExtendedKeyUsagesUtils.EMAIL_EXT_KEY_USAGE_LITERAL.equals(value))
				currentIntValue = EMAIL_EXT_KEY_USAGE;
			if (ExtendedKeyUsagesUtils.IPSEC_END_EXT_KEY_USAGE_LITERAL.equals(value))
				currentIntValue = IPSEC_END_EXT_KEY_USAGE;
			if (ExtendedKeyUsagesUtils.IPSEC_TUNNEL_EXT_KEY_USAGE_LITERAL.equals(value))
				currentIntValue = IPSEC_TUNNEL_EXT_KEY_USAGE;
			if (ExtendedKeyUsagesUtils.IPSEC_USER_EXT_KEY_USAGE_LITERAL.equals(value))
				currentIntValue = IPSEC_USER_EXT_KEY_USAGE;
			if (ExtendedKeyUsagesUtils.TIME_STAMP_EXT_KEY_USAGE_LITERAL.equals(value))
				currentIntValue = TIME_STAMP_EXT_KEY_USAGE;
			if (ExtendedKeyUsagesUtils.OCSP_EXT_KEY_USAGE_LITERAL.equals(value))
				currentIntValue = OCSP_EXT_KEY_USAGE;
			
			// Several literals mapping to the same code collapse into one entry.
			intValues.add(currentIntValue);
		}
		
		return intValues;
	}
	
	/**
	 * Takes a Set with the real values of the extended key usages and returns the corresponding
	 * OIDs for the profile
	 */
	public static KeyPurposeId[] getExtendedKeyUsageIDs(Set<Integer> profileUsages) {
		// The result follows the Set's iteration order, which for a HashSet is not insertion
		// order.
		Vector<KeyPurposeId> purposes = new Vector<KeyPurposeId>(profileUsages.size());
		KeyPurposeId purposeID;
		for (Integer usage: profileUsages ) {
			purposeID = null;
			switch (usage.intValue()) {
				case ANY_EXT_KEY_USAGE:
					purposeID = KeyPurposeId.anyExtendedKeyUsage;
					break;				
				case SERVER_AUTH_EXT_KEY_USAGE:
					purposeID = KeyPurposeId.id_kp_serverAuth;
					break;
				case CLIENT_EXT_KEY_USAGE:
					purposeID = KeyPurposeId.id_kp_clientAuth;
					break;
				case CODE_SIGN_EXT_KEY_USAGE:
					purposeID = KeyPurposeId.id_kp_codeSigning;
					break;
				case EMAIL_EXT_KEY_USAGE:
					purposeID = KeyPurposeId.id_kp_emailProtection;
					break;
				case IPSEC_END_EXT_KEY_USAGE:
					purposeID = KeyPurposeId.id_kp_ipsecEndSystem;
					break;				
				case IPSEC_TUNNEL_EXT_KEY_USAGE:
					purposeID = KeyPurposeId.id_kp_ipsecTunnel;
					break;
				case IPSEC_USER_EXT_KEY_USAGE:
					purposeID = KeyPurposeId.id_kp_ipsecUser;
					break;
				case TIME_STAMP_EXT_KEY_USAGE:
					purposeID = KeyPurposeId.id_kp_timeStamping;
					break;
				case OCSP_EXT_KEY_USAGE:
					purposeID = KeyPurposeId.id_kp_OCSPSigning;
					break;
			}
			purposes.add(purposeID);
		}
		// Sizing the array exactly lets toArray fill it in place.
		KeyPurposeId[] array = new KeyPurposeId[purposes.size()];
		return purposes.toArray(array);
	}
}
