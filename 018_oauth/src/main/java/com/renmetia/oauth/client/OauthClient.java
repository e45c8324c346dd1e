package com.renmetia.oauth.client;

import com.renmetia.oauth.json.CredentialRequest;
import com.renmetia.oauth.json.TokenResponse;

/**
 * Interfaz para la generación de un token para el acceso por oauth2
 */
public interface OauthClient {

	/**
	 * AbstractClient.getAccessToken wraps anything thrown here in OauthClientException.
	 */
	public TokenResponse requestAccessToken(CredentialRequest credentialRequest) throws InterruptedException, Throwable;

}
