package com.renmetia.cryptotoken.sign.validation.validator.factory;

/**
 * Tipos de firma digitales identificadas por las validaciones.
 */
public enum SignatureType {
	
	/**
	 * Sin firma.
	 */
	UNSIGNED,
	
	/**
	 * Firma CAdES.
	 */
	CADES,
	
	/**
	 * Firma XAdES.
	 */
	XADES, 		
	
	/**
	 * Firma PAdES.
	 */
	PADES,		
	
	/**
	 * Firma Interpretable.
	 */
	INTERPRETABLE, 
	
	/**
	 * Firma AR (Acuse de Recibo).
	 */
	AR, 		 
	
	/**
	 * Firma S/MIME.
	 */
	SMIME,
	
	/**
	 * Firma ASiC / CAdES.
	 */
	ASIC_CADES,
	
	/**
	 * Firma ASiC / XAdES.
	 */
	ASIC_XADES;

}
