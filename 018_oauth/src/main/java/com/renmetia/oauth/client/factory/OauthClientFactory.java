/*
 * Chooses a token client by authorization URL. URLs containing the host checked below get the
 * JSON-body client, and any other gets the form-encoded client with Basic authentication.
 */
package com.renmetia.oauth.client.factory;

import com.renmetia.oauth.client.OauthClient;
import com.renmetia.oauth.client.impl.OauthClientRestApiImpl;
import com.renmetia.oauth.client.impl.OauthClientStandardImpl;

public class OauthClientFactory {

	public OauthClient getClient(String url, long timeout) {
		if (url.contains("restapi.authserver.example")) {
			return new OauthClientRestApiImpl(url, timeout);
		} else {
			return new OauthClientStandardImpl(url, timeout);
		}
	}

}
