package com.renmetia.cryptotoken.sign.validation.validator;

/**
 * Validador de archivos firmados en PDF.
 */
public interface PadesValidator extends SignatureValidator {

}
