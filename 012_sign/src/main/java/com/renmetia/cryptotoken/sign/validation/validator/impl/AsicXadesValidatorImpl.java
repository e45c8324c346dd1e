/*
 * Adds no overrides: both constructors pass the certificate verifier, and optionally a ready DSS
 * validator, to XadesValidatorImpl, so ASiC-XAdES containers are handled entirely by that parent.
 */
package com.renmetia.cryptotoken.sign.validation.validator.impl;

import com.renmetia.cryptotoken.sign.verifier.ANFCertificateVerifier;

import eu.europa.esig.dss.validation.SignedDocumentValidator;

public class AsicXadesValidatorImpl extends XadesValidatorImpl {

	public AsicXadesValidatorImpl(ANFCertificateVerifier verifier,
			SignedDocumentValidator validator) {
		super(verifier, validator);
	}

	public AsicXadesValidatorImpl(ANFCertificateVerifier verifier) {
		super(verifier);
	}

	
}
