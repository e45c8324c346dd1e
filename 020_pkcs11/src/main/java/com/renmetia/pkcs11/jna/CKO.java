/*
 * PKCS#11 object class codes for data, certificate, public key and private key objects.
 */
package com.renmetia.pkcs11.jna;

/**
 * CK_OBJECT_CLASS (PKCS#11).
 */
public class CKO {
	public static final long DATA = 0x00000000L;
	public static final long CERTIFICATE = 0x00000001L;
	public static final long PUBLIC_KEY = 0x00000002L;
	public static final long PRIVATE_KEY = 0x00000003L;
}
