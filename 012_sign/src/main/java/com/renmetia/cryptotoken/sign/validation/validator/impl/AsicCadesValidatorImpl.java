/*
 * Adds no behaviour of its own: it passes the certificate verifier, and optionally a ready DSS
 * validator, straight to the CAdES validator, so ASiC-CAdES containers get the same signature
 * results and packaging detection.
 */
package com.renmetia.cryptotoken.sign.validation.validator.impl;

import com.renmetia.cryptotoken.sign.verifier.ANFCertificateVerifier;

import eu.europa.esig.dss.validation.SignedDocumentValidator;

public class AsicCadesValidatorImpl extends CadesValidatorImpl {

	
	public AsicCadesValidatorImpl(ANFCertificateVerifier verifier,
			SignedDocumentValidator validator) {
		super(verifier, validator);
	}

	public AsicCadesValidatorImpl(ANFCertificateVerifier verifier) {
		super(verifier);
	}


	

}
