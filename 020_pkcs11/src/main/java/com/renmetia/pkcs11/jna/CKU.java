/*
 * PKCS#11 user type codes for the security officer and the normal user.
 */
package com.renmetia.pkcs11.jna;

/**
 * CK_USER_TYPE (PKCS#11).
 */
public class CKU {
	public static final long SO = 0L;
	public static final long USER = 1L;
}
