package com.renmetia.pkcs11.jna;

/**
 * CK_RV distinto de CKR_OK devuelto por una secuencia de llamadas PKCS#11.
 */
public class CKRException extends PKCS11Exception {
	private static final long serialVersionUID = 1L;

	public CKRException(long ckr) {
		super(ckr);
	}
}
