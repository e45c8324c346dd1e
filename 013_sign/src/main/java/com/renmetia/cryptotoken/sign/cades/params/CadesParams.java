/*
 * Narrows the generic signature-parameter contract so that implementations hand back DSS CAdES
 * signature parameters.
 */
package com.renmetia.cryptotoken.sign.cades.params;

import com.renmetia.cryptotoken.sign.SignatureParams;

import eu.europa.esig.dss.cades.CAdESSignatureParameters;

public interface CadesParams extends SignatureParams<CAdESSignatureParameters> {
	
	@Override
	public CAdESSignatureParameters getParameters();
}
