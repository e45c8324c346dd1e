package com.renmetia.pkcs10;

import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Set;

/**
 * Builds a signed PKCS#10 request and returns its DER bytes. The overloads differ only in taking
 * the JCA provider by name or as an instance.
 */
public interface PKCS10Creator {
	
	/**
	 * Create a PKCS#10 signing request with the DER structure 
	 */
	byte[] createPKCS10(ASN1Set attributes,
							String signatureAlgorithm,
							X500Principal subjectX500Principal,
							PublicKey publicKey, String provider, PrivateKey privateKey);
	
	/**
	 * Create a PKCS#10 signing request with the DER structure 
	 */
	byte[] createPKCS10(ASN1Set attributes,
			String signatureAlgorithm,
			X500Principal subjectX500Principal,
			PublicKey publicKey, Provider provider, PrivateKey privateKey);
}
