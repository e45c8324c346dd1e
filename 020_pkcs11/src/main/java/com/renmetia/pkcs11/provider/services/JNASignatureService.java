package com.renmetia.pkcs11.provider.services;

import com.renmetia.pkcs11.provider.impl.JNASignature;
import com.renmetia.pkcs11.provider.impl.SignatureAlgorithmParam;
import com.renmetia.pkcs11.provider.model.JNAToken;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Signature;

/**
 * Signature que firma en el token; la verificación se hace con el algoritmo del JDK.
 */
public class JNASignatureService extends Provider.Service {
	private final JNAToken token;
	private final SignatureAlgorithmParam param;

	public JNASignatureService(Provider provider, JNAToken token, SignatureAlgorithmParam param)
			throws NoSuchAlgorithmException {
		super(provider, "Signature", param.getSignAlg(), JNASignature.class.getName(), null, null);
		// la verificación necesita el algoritmo en otro proveedor
		Signature.getInstance(param.getSignAlg());
		this.token = token;
		this.param = param;
	}

	@Override
	public Object newInstance(Object constructorParameter) throws NoSuchAlgorithmException {
		return new JNASignature(token, param);
	}
}
