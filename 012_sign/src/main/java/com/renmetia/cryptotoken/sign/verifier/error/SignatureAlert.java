package com.renmetia.cryptotoken.sign.verifier.error;

import eu.europa.esig.dss.alert.StatusAlert;
import eu.europa.esig.dss.alert.status.Status;

import lombok.RequiredArgsConstructor;

/**
 * Encapsula la lógica de alertas de errores de validación de firmas.
 */
@RequiredArgsConstructor
public class SignatureAlert implements StatusAlert {

	private final AlertErrorCode code;

	/**
	 * Never returns normally: every status DSS reports is rethrown as an error tagged with this
	 * alert's code.
	 */
	@Override
	public void alert(Status status) {
		throw new SignatureAlertError(status, code);
	}

}
