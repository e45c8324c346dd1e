/*
 * Requests an access token with the client_credentials grant. It builds an OAuth client for the
 * URL in the given parameters, sends the client id, secret and scope, and returns only the access
 * token string from the response.
 */
package anf.jfxclient.oauth;

import com.renmetia.oauth.client.OauthClient;
import com.renmetia.oauth.client.factory.OauthClientFactory;
import com.renmetia.oauth.client.params.OauthParams;
import com.renmetia.oauth.json.CredentialRequest;
import com.renmetia.oauth.json.TokenResponse;

import java.io.IOException;

public class OauthTokenGenerator {

	/***
	 * Obtiene el access token del servicio de OAuth
	 * @throws IOException 
	 */
	public static String getOauthToken(OauthParams oauthParams) throws IOException{
		TokenResponse accessToken = null;
		String token = null;
		String url = oauthParams.getAuthUrl();
		// Passed to the client factory as the client's timeout when the client is created.
		int timeout = 3000;
		OauthClientFactory oauthFactory = new OauthClientFactory();
		System.out.println("URL " + url);
		OauthClient clientOauth = oauthFactory.getClient(url, timeout);
		String grant_type = "client_credentials";
		CredentialRequest credentialRequest = new CredentialRequest(grant_type, 
															 oauthParams.getClientId(), 
															 oauthParams.getClientSecret(),
															 oauthParams.getScope());
		System.out.println(grant_type + " " + oauthParams.getClientId() + " " +
															 oauthParams.getScope());
		try {
			accessToken = clientOauth.requestAccessToken(credentialRequest);
			token = accessToken.getAccess_token();
			return token;
		} catch (Throwable e) {
			throw new IOException(e);
		}
	}

}
