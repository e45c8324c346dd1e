/*
 * Read access to a parsed PKCS#10 certification request: subject, public key, DER bytes, signature
 * algorithm, attributes and extensions, plus a check of the request's own signature.
 */
package com.renmetia.pkcs10;

import java.security.PublicKey;

import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

public interface PKCS10Request {
	
	X500Name getSubject();
	
	PublicKey getPublicKey();
	
	byte[] getEncoded();
	
	SubjectPublicKeyInfo getSubjectPublicKeyInfo();
	
	Attribute[] getAttributes();
	
	AlgorithmIdentifier getSignatureAlgorithm();
	
	/**
	 * Gives the raw ASN.1 attribute set, as opposed to the decoded array from getAttributes.
	 */
	ASN1Set getAttributesSet();
	
	boolean verifySignature();
	
	Extensions getExtensions();

}
