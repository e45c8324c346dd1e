/*
 * Supplies the key for the default issuer by asking a PublicKeyClient with client-credential
 * details. The key is fetched through a PublicKeyCacheHandler, so it is fetched again only when
 * the handler decides to refresh.
 */
package com.renmetia.oauth.verifier.key.impl;

import com.renmetia.oauth.client.PublicKeyClient;
import com.renmetia.oauth.client.exception.OauthClientException;
import com.renmetia.oauth.json.CredentialRequest;
import com.renmetia.oauth.verifier.key.KeyDownloader;
import com.renmetia.oauth.verifier.key.KeyIdProvider;

import java.security.PublicKey;

public class RestApiKeyDownloader implements KeyDownloader, KeyIdProvider {

	private String clientId;

	private String clientSecret;

	private PublicKeyClient client;

	private PublicKeyCacheHandler cacheHandler;

	public RestApiKeyDownloader(PublicKeyClient client, String clientId, String clientSecret) {
		this.client = client;
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		// The handler calls back into getPublicKey whenever it refreshes.
		this.cacheHandler = new PublicKeyCacheHandler(this::getPublicKey);
	}

	@Override
	public PublicKey downloadKey(String keyId) {
		return cacheHandler.getPublicKeyCached(keyId);
	}

	@Override
	public PublicKey getPublicKey(PublicKey oldKey, String keyId) {
		CredentialRequest request = new CredentialRequest("client_credentials", clientId, clientSecret, "");
		try {
			return client.getPublicKey(request);
		} catch (Throwable e) {
			// A failed refresh keeps the previous key if one exists. Only a first fetch that fails
			// throws, with the cause's message appended to ERR_GET_PUBLIC_KEY.
			if (oldKey == null) {
				throw new OauthClientException("ERR_GET_PUBLIC_KEY:" + e.getMessage(), e);
			}
			return oldKey;
		}
	}
}
