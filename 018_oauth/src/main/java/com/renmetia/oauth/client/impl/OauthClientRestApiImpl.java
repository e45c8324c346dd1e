/*
 * Requests an access token by posting the credential request as JSON to the oauth/token path under
 * the base URL, then maps the reply body into a TokenResponse. It reuses the base class's url and
 * timeout fields but opens its own connection, so no bearer header is added to this call.
 */
package com.renmetia.oauth.client.impl;

import com.renmetia.oauth.client.AbstractClient;
import com.renmetia.oauth.client.OauthClient;
import com.renmetia.oauth.json.CredentialRequest;
import com.renmetia.oauth.json.JSONFactory;
import com.renmetia.oauth.json.TokenResponse;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;

public class OauthClientRestApiImpl extends AbstractClient implements OauthClient {

	public OauthClientRestApiImpl(String url, long timeout) {
		super(url, timeout);
	}

	@Override
	public TokenResponse requestAccessToken(CredentialRequest credentialRequest) throws Throwable {
		TokenResponse token = new TokenResponse();

		URL urlConn = new URL(url + "oauth/token");
		HttpURLConnection httpConn;
		httpConn = (HttpURLConnection) urlConn.openConnection();
		httpConn.setConnectTimeout((int) timeout);
		httpConn.setReadTimeout((int) timeout);
		httpConn.setDoInput(true);
		httpConn.setDoOutput(true);
		httpConn.setRequestProperty("Content-type", "application/json");
		httpConn.setRequestMethod("POST");
		String json = JSONFactory.buildJSON(credentialRequest);

		OutputStream os = httpConn.getOutputStream();
		os.write(json.getBytes());
		os.flush();

		byte[] content = IOUtils.toByteArray(httpConn.getInputStream());
		httpConn.disconnect();

		token = JSONFactory.buildObject(content, TokenResponse.class);

		return token;

	}

}
