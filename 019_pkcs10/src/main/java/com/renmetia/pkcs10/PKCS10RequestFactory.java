package com.renmetia.pkcs10;

import com.renmetia.pkcs10.impl.PKCS10CertificateRequestNewImpl;
import com.renmetia.pkcs10.impl.PKCS10CertificateRequestOldImpl;

/**
 * Provides utilities for the creation of PKCS10
 *
 */
public class PKCS10RequestFactory {
	
	/**
	 * Creates a PKCS#10Request instance based on a der-encoded value
	 */
	public static PKCS10Request createPKCS10(byte[] der) {
		// Default callers are routed to the custom parser. Its attribute and extension handling
		// applies unless createNewPKCS10 is called directly.
		return PKCS10RequestFactory.createOldPKCS10(der);
	}
	
	/**
	 * Creates a PKCS#10Request instance based on a der-encoded value using
	 * the custom certification request implementation.
	 */
	public static PKCS10Request createOldPKCS10(byte[] der) {
		return new PKCS10CertificateRequestOldImpl(der);
	}
	
	/**
	 * Creates a PKCS#10Request instance based on a der-encoded value using
	 * the bouncycastle PKCS10CertificationRequest.
	 */
	public static PKCS10Request createNewPKCS10(byte[] der) {
		// Malformed DER fails here as PKCS10CreationException.
		return new PKCS10CertificateRequestNewImpl(der);
	}

}
