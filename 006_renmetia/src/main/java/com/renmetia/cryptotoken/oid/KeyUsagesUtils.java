package com.renmetia.cryptotoken.oid;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Key usage literals map to single-bit flags that getKeyUsageIDs combines into one mask.
 */
public class KeyUsagesUtils {
	
	//Key usage literals
	public static final String DIGITAL_SIGNATURE_KEY_USAGE_LITERAL = "firma digital";
	public static final String NON_REPUDIATION_KEY_USAGE_LITERAL = "no repudio";
	public static final String KEY_ENCIPHERMENT_KEY_USAGE_LITERAL = "cifrado de claves";
	public static final String DATA_ENCIPHERMENT_KEY_USAGE_LITERAL = "cifrado de datos";
	public static final String KEY_AGREEMENT_KEY_USAGE_LITERAL = "acuerdo de claves";
	public static final String KEY_CERT_SIGN_KEY_USAGE_LITERAL = "firma de certificados";
	public static final String CRL_SIGN_KEY_USAGE_LITERAL = "crl";
	public static final String ENCIPHER_ONLY_KEY_USAGE_LITERAL = "solo cifrado";
	public static final String DECIPHER_ONLY_KEY_USAGE_LITERAL = "solo descifrado";

	/**
	 * Takes a Set with the literal names of the key usages and returns their real values.
	 * Unknown literals are mapped to the digital signature usage.
	 * @param literalValues The input Set with literal values of the key usages
	 * @return a Set of Integers with the values of the usages specified in the input Set
	 */
	public static Set<Integer> getKeyUsagesValues(Set<String> literalValues)	{
		Set<Integer> intValues = new HashSet<Integer>();
		int currentIntValue;
		for(String currentLiteral : literalValues)	{
			// The 128 default means an unknown or misspelled literal is treated as digital
			// signature.
			currentIntValue=128;
			
			if (DIGITAL_SIGNATURE_KEY_USAGE_LITERAL.equals(currentLiteral))
				currentIntValue=128;
				
			if (NON_REPUDIATION_KEY_USAGE_LITERAL.equals(currentLiteral))
				currentIntValue=64;
				
			if (KEY_ENCIPHERMENT_KEY_USAGE_LITERAL.equals(currentLiteral))
				currentIntValue=32;
				
			if (DATA_ENCIPHERMENT_KEY_USAGE_LITERAL.equals(currentLiteral))
				currentIntValue=16;
						
			if (KEY_AGREEMENT_KEY_USAGE_LITERAL.equals(currentLiteral))
				currentIntValue=8;
				
			if (KEY_CERT_SIGN_KEY_USAGE_LITERAL.equals(currentLiteral))
				currentIntValue=4;
				
			if (CRL_SIGN_KEY_USAGE_LITERAL.equals(currentLiteral))
				currentIntValue=2;
				
			if (ENCIPHER_ONLY_KEY_USAGE_LITERAL.equals(currentLiteral))
				currentIntValue=1;
				
			// Decipher only sits at bit 15 (32768), apart from the other eight flags at bits 0 to
			// 7 (1 to 128).
			if (DECIPHER_ONLY_KEY_USAGE_LITERAL.equals(currentLiteral))
				currentIntValue=32768;
			
			intValues.add(currentIntValue);				
		}			
		return intValues;
	}
	
	/**
	 * Takes a Set with the real values of the key usage and return the corresponding
	 * integer value for the profile
	 * @param profileUsages Set of integers with the real values of the usages configured
	 * for the profile
	 * @return the integer value to be used in the usages extension of the configured profile
	 */
	public static int getKeyUsageIDs(Set<Integer> profileUsages) {
		// An empty set gives 0. Bits are OR-ed, so duplicates cannot double count: {128, 64} gives
		// 192.
		int keyUsage=0;
			for(Iterator<Integer> it = profileUsages.iterator(); it.hasNext();) {
				Integer currProfileID = it.next();
				keyUsage |= currProfileID.intValue(); 
			}
		return keyUsage;
	}
}
