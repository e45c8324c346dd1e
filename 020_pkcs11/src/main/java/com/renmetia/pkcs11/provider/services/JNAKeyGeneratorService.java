/*
 * Registers a KeyPairGenerator service for the token under the given algorithm name. It stores the
 * token, the mechanism and the key type, and gives them to each new generator.
 */
package com.renmetia.pkcs11.provider.services;

import com.renmetia.pkcs11.provider.impl.JNAKeyPairGenerator;
import com.renmetia.pkcs11.provider.model.JNAToken;

import java.security.Provider;

/**
 * KeyPairGenerator que genera el par de llaves en el token con el mecanismo dado.
 */
public class JNAKeyGeneratorService extends Provider.Service {
	private final JNAToken token;
	private final long mechanism;
	private final long keyType;

	public JNAKeyGeneratorService(Provider provider, JNAToken token, String algorithm, long mechanism, long keyType) {
		// No aliases or attributes are registered, so lookups match the algorithm name alone.
		super(provider, "KeyPairGenerator", algorithm, JNAKeyPairGenerator.class.getName(), null, null);
		this.token = token;
		this.mechanism = mechanism;
		this.keyType = keyType;
	}

	@Override
	public Object newInstance(Object constructorParameter) {
		return new JNAKeyPairGenerator(getAlgorithm(), keyType, mechanism, token);
	}
}
