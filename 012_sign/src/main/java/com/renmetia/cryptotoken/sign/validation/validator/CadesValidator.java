package com.renmetia.cryptotoken.sign.validation.validator;

/**
 * Validador de firmas CAdES.
 */
public interface CadesValidator extends SignatureValidator {

}
