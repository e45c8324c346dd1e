/*
 * Registers a KeyStore of type PKCS11 that is backed by one shared token.
 */
package com.renmetia.pkcs11.provider.services;

import com.renmetia.pkcs11.provider.impl.JNAKeyStore;
import com.renmetia.pkcs11.provider.model.JNAToken;

import java.security.Provider;

/**
 * KeyStore "PKCS11" sobre el token.
 */
public class JNAKeyStoreService extends Provider.Service {
	private final JNAToken token;

	public JNAKeyStoreService(Provider provider, JNAToken token) {
		super(provider, "KeyStore", "PKCS11", JNAKeyStore.class.getName(), null, null);
		this.token = token;
	}

	@Override
	public Object newInstance(Object constructorParameter) {
		return new JNAKeyStore(token);
	}
}
