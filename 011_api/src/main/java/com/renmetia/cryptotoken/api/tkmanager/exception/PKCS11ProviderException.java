/*
 * Unchecked error with the message ERR_PKCS11_PROVIDER, optionally wrapping a cause.
 */
package com.renmetia.cryptotoken.api.tkmanager.exception;

public class PKCS11ProviderException extends RuntimeException {

	public PKCS11ProviderException() {
		this(null);
	}

	public PKCS11ProviderException(Throwable e) {
		super("ERR_PKCS11_PROVIDER", e);
	}

}
