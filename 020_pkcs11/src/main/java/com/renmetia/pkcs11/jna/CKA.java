/*
 * PKCS#11 attribute type codes for object class, token flag, label, value and id.
 */
package com.renmetia.pkcs11.jna;

/**
 * CK_ATTRIBUTE_TYPE (PKCS#11).
 */
public class CKA {
	public static final long CLASS = 0x00000000L;
	public static final long TOKEN = 0x00000001L;
	public static final long LABEL = 0x00000003L;
	public static final long VALUE = 0x00000011L;
	public static final long ID = 0x00000102L;
}
