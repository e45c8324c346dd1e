/*
 * Holds the outcome of one certificate generation: the PKCS#10 request, the certificate, the key
 * store and a policy identifier, all fixed when the object is built. Validation messages are the
 * only mutable part and are attached afterwards through the setter.
 */
package com.renmetia.cert.generator.impl;

import com.renmetia.cert.generator.CertGenerationResult;
import com.renmetia.cert.validation.client.response.CertValidationMessage;
import com.renmetia.pkcs10.PKCS10Request;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.List;

public class CertDefaultResult implements CertGenerationResult {
	private PKCS10Request pkcs10;
	private X509Certificate selfSignedCert;
	private KeyStore store;
	/**
	 * Not set by the constructor, so it stays null until setValidationMessages is called.
	 */
	private List<CertValidationMessage> validationMessages;
	private String policy;
	public CertDefaultResult(final PKCS10Request pkcs10,
			final X509Certificate selfSignedCert, final KeyStore store, final String policy) {
		super();
		this.pkcs10 = pkcs10;
		this.selfSignedCert = selfSignedCert;
		this.store = store;
		this.policy = policy;
	}
	@Override
	public PKCS10Request getPkcs10() {
		return pkcs10;
	}
	@Override
	public X509Certificate getSelfSignedCert() {
		return selfSignedCert;
	}
	@Override
	public KeyStore getStore() {
		return store;
	}
	@Override
	public List<CertValidationMessage> getValidationMessages() {
		return validationMessages;
	}
	@Override
	public void setValidationMessages(
			final List<CertValidationMessage> validationMessages) {
		this.validationMessages = validationMessages;
	}
	@Override
	public String getPolicy() {
		return policy;
	}
	
}
