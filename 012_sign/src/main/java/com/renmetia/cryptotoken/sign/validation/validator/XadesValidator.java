package com.renmetia.cryptotoken.sign.validation.validator;

/**
 * Validador de firmas XAdES.
 */
public interface XadesValidator extends SignatureValidator {
	
}
