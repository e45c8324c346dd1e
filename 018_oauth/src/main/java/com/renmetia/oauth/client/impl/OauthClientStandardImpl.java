/*
 * Requests a client-credentials token in form-encoded style: the client id and secret go in a
 * Basic Authorization header, and the grant type and scope go in the body. Any status other than
 * 200 becomes an OauthClientException carrying the code and message; otherwise the JSON reply is
 * mapped into a TokenResponse.
 */
package com.renmetia.oauth.client.impl;

import com.renmetia.oauth.client.AbstractClient;
import com.renmetia.oauth.client.OauthClient;
import com.renmetia.oauth.client.exception.OauthClientException;
import com.renmetia.oauth.json.CredentialRequest;
import com.renmetia.oauth.json.JSONFactory;
import com.renmetia.oauth.json.TokenResponse;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.commons.io.IOUtils;

public class OauthClientStandardImpl extends AbstractClient implements OauthClient {

	public OauthClientStandardImpl(String url, long timeout) {
		super(url, timeout);
	}

	@Override
	public TokenResponse requestAccessToken(CredentialRequest credentialRequest) throws Throwable {
		TokenResponse token = new TokenResponse();

		// For URLs containing this marker, the token path is appended to the stored url itself,
		// and the endsWith check keeps a later call from appending it a second time.
		if (this.url.contains("cognito") && !this.url.endsWith("/oauth2/token")) {
			this.url += "/oauth2/token";
		}

		URL urlConn = new URL(this.url);
		HttpURLConnection httpConn;
		httpConn = (HttpURLConnection) urlConn.openConnection();
		httpConn.setConnectTimeout((int) timeout);
		httpConn.setReadTimeout((int) timeout);
		httpConn.setDoInput(true);
		httpConn.setDoOutput(true);
		httpConn.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
		httpConn.setRequestMethod("POST");
		// The header value is the Base64 of id:secret; for example, id abc and secret xyz encode
		// the bytes of abc:xyz.
		httpConn.setRequestProperty("Authorization", "Basic " + Base64.getEncoder()
				.encodeToString((credentialRequest.getClient_id() + ":" + credentialRequest.getClient_secret()).getBytes()));

		// A null scope is formatted as the text null.
		String formFields = String.format("grant_type=%s&scope=%s", credentialRequest.getGrant_type(),
				credentialRequest.getScope());
		byte[] postData = formFields.getBytes(StandardCharsets.UTF_8);
		int postDataLength = postData.length;
		// The length is counted in UTF-8 bytes, which matches the bytes written below.
		httpConn.setRequestProperty("Content-Length", Integer.toString(postDataLength));

		// try-with-resources closes the stream once the body is written, before the status is
		// read.
		try (DataOutputStream wr = new DataOutputStream(httpConn.getOutputStream())) {
			wr.write(postData);
		}

		if (httpConn.getResponseCode() != 200) {
			throw new OauthClientException(
					"Failed : HTTP error code : " + httpConn.getResponseCode() + ", response message: " + httpConn.getResponseMessage());
		}

		byte[] content = IOUtils.toByteArray(httpConn.getInputStream());
		httpConn.disconnect();

		token = JSONFactory.buildObject(content, TokenResponse.class);

		return token;

	}

}
