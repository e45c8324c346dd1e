/*
 * Fetches the server's RSA public key by posting the credential request as JSON to
 * api/oauth/public-key under the base URL and reading a PublicKeyResponse. On success it
 * Base64-decodes the key field and parses it through PublicKeyUtils. A failed response becomes an
 * OauthClientException carrying the server's error text.
 */
package com.renmetia.oauth.client.impl;

import com.renmetia.oauth.client.AbstractClient;
import com.renmetia.oauth.client.PublicKeyClient;
import com.renmetia.oauth.client.exception.OauthClientException;
import com.renmetia.oauth.json.CredentialRequest;
import com.renmetia.oauth.json.JSONFactory;
import com.renmetia.oauth.json.PublicKeyResponse;
import com.renmetia.oauth.verifier.key.impl.PublicKeyUtils;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.util.encoders.Base64;

public class PublicKeyClientRestApiImpl extends AbstractClient implements PublicKeyClient {

	public PublicKeyClientRestApiImpl(String url, long timeout) {
		super(url, timeout);
	}

	@Override
	public PublicKey getPublicKey(CredentialRequest request) throws Throwable {
		// The path is appended directly, so the base URL needs a trailing slash.
		URL urlConn = new URL(url + "api/oauth/public-key");
		HttpURLConnection httpConn;
		httpConn = (HttpURLConnection) urlConn.openConnection();
		httpConn.setConnectTimeout((int) timeout);
		httpConn.setReadTimeout((int) timeout);
		httpConn.setDoInput(true);
		httpConn.setDoOutput(true);
		httpConn.setRequestProperty("Content-type", "application/json");
		httpConn.setRequestMethod("POST");
		String json = JSONFactory.buildJSON(request);

		OutputStream os = httpConn.getOutputStream();
		os.write(json.getBytes());
		os.flush();

		byte[] content = IOUtils.toByteArray(httpConn.getInputStream());
		httpConn.disconnect();

		PublicKeyResponse resp = JSONFactory.buildObject(content, PublicKeyResponse.class);
		if (resp.isSuccess()) {
			// The cast requires the parsed key to be RSA; any other key type throws
			// ClassCastException.
			RSAPublicKey key = (RSAPublicKey) PublicKeyUtils
					.getPublicKey(new ByteArrayInputStream(Base64.decode(resp.getKey())));
			// A null result from the parser is returned as null rather than raised as an error.
			if (key != null) {
				return key;
			} else {
				return null;
			}
		} else {
			throw new OauthClientException(resp.getError());
		}
	}
}
