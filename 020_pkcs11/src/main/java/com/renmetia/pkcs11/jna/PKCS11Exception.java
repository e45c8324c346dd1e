package com.renmetia.pkcs11.jna;

/**
 * Error devuelto por una función PKCS#11: el mensaje es el nombre del CKR (CKR_PIN_INCORRECT, ...).
 */
public class PKCS11Exception extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public long errorCode;

	public PKCS11Exception(long errorCode) {
		super(CKR.L2S(errorCode));
		this.errorCode = errorCode;
	}

	public PKCS11Exception(long errorCode, Throwable cause) {
		super(CKR.L2S(errorCode), cause);
		this.errorCode = errorCode;
	}

	public long getErrorCode() {
		return errorCode;
	}
}
