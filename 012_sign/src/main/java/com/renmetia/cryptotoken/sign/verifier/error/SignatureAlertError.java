/*
 * Unchecked exception that carries a DSS validation Status with an AlertErrorCode, so a caller can
 * branch on the code. The message is the status error string.
 */
package com.renmetia.cryptotoken.sign.verifier.error;

import eu.europa.esig.dss.alert.status.Status;

import lombok.Getter;

/**
 * Encapsula errores de validación de firmas.
 */
@Getter
public class SignatureAlertError extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Código del error.
	 */
	private final AlertErrorCode code;

	/**
	 * Estado.
	 */
	private final transient Status status;

	public SignatureAlertError(Status status, AlertErrorCode code) {
		// A null status fails here with a NullPointerException before any field is set.
		super(status.getErrorString());
		this.status = status;
		this.code = code;
	}

};
