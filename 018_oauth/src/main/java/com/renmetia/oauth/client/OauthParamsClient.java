package com.renmetia.oauth.client;

import com.renmetia.oauth.client.params.OauthParams;

/**
 * Interfaz para mostrar que se necesita inyectar parámetros de autenticación
 * oauth2
 */
public interface OauthParamsClient {

	/**
	 * AbstractClient turns these params into a client_credentials grant request.
	 */
	public void setOauthParams(OauthParams oauthParams);

}
