/*
 * Credentials handler without a user interface. A sent SMS code cannot be entered, so it ends the
 * check with NEED_SMS_DOBLE_FACTOR_AUTH, and a failed response throws with the cause, type and
 * server error joined by colons. Errors reported through `onError` are ignored.
 */
package com.renmetia.cryptotoken.credentials.impl;

import com.renmetia.cryptotoken.api.sign.exception.CertificateCredentialException;
import com.renmetia.cryptotoken.credentials.CredentialsHandler;
import com.renmetia.ws.credential.client.interfaces.IClient;
import com.renmetia.ws.credential.client.model.CertificateInfo;
import com.renmetia.ws.credential.client.model.CredentialResponse;

/**
 * credentials response handler
 */
public class DefaultCredentialsHandler implements CredentialsHandler{

	@Override
	public void onSmsConfirmationSent(IClient client, CertificateInfo certInfo) {
		throw new CertificateCredentialException("NEED_SMS_DOBLE_FACTOR_AUTH");
	}

	@Override
	public void onFailedResponse(CredentialResponse resp) {
		throw new CertificateCredentialException("ERR_CREDENTIAL_RESPONSE_FAILED", 
				new Exception(resp.getResult().getCause() + ":" + resp.getResult().getType() + ":" + resp.getResult().getServerError().name()));

	}

	@Override
	public void onError(Throwable error, String message) {
	}

}
