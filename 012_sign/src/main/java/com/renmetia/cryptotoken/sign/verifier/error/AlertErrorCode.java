package com.renmetia.cryptotoken.sign.verifier.error;

/**
 * Lista de errores de validación de firmas.
 */
public enum AlertErrorCode {

	/**
	 * Certificado estaba expirado en el momento de la firma y no tiene evidencia de
	 * análisis de supervivencia.
	 */
	EXPIRED_CERTIFICATE_NO_POE,

	/**
	 * Firma invalida.
	 */
	INVALID_SIGNATURE,

	/**
	 * Timestamp invalida.
	 */
	INVALID_TIMESTAMP,

	/**
	 * No existen datos de revocación y el certificado se considera invalido.
	 */
	MISSING_REVOCATION_DATA,

	/**
	 * La fecha de la firma es superior a la hora de de emisión y no tiene evidencia
	 * de análisis de supervivencia
	 */
	NO_REVOCATION_AFTER_SIGN_TIME,

	/**
	 * Certificado no válido
	 */
	CERTIFICATE_VALIDITY,

	/**
	 * Certificado revocado
	 */
	CERTIFICATE_REVOKED,

	/**
	 * Certificado no válido, tiene revocaciones y no dispone de POE.
	 */
	TIMESTAMP_NO_POE,

	/**
	 * Firma realizada con un certificado utilizado para sellado y no para firma
	 */
	FORBIDDEN_SIGNATURE_CREATION,

	/**
	 * Nonce invalido en la respuesta OCSP.
	 */
	OCSP_INVALID_NONCE,
	/**
	 * La fecha de actualización de la respuesta o algún otro indicador es
	 * incorrecta.
	 */
	OCSP_INVALID_UPDATE_TIME;
}
