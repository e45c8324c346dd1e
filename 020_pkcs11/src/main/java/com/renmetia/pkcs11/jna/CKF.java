package com.renmetia.pkcs11.jna;

/**
 * CK_FLAGS (PKCS#11) de sesión, token e inicialización.
 */
public class CKF {
	// CK_C_INITIALIZE_ARGS
	public static final long OS_LOCKING_OK = 0x00000002L;
	// CK_SESSION_INFO
	public static final long RW_SESSION = 0x00000002L;
	public static final long SERIAL_SESSION = 0x00000004L;
	// CK_TOKEN_INFO
	public static final long PROTECTED_AUTHENTICATION_PATH = 0x00000100L;
}
