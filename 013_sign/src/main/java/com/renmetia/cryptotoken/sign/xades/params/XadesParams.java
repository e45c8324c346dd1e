/*
 * Narrows the generic SignatureParams contract to XAdES, so the policy accessors and getParameters
 * work on DSS XAdESSignatureParameters.
 */
package com.renmetia.cryptotoken.sign.xades.params;

import com.renmetia.cryptotoken.sign.SignatureParams;

import eu.europa.esig.dss.model.Policy;
import eu.europa.esig.dss.xades.XAdESSignatureParameters;

public interface XadesParams extends SignatureParams<XAdESSignatureParameters> {

    @Override
    Policy getSignaturePolicy();

    @Override
    void setSignaturePolicy(Policy signaturePolicy);

	/**
	 * Callers get the XAdES-specific DSS parameter object directly, without casting.
	 */
	@Override
	XAdESSignatureParameters getParameters();
}
