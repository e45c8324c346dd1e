/*
 * Fetches a key by ID from the JWK set found at an issuer URL, behind a PublicKeyCacheHandler.
 */
package com.renmetia.oauth.verifier.key.impl;

import com.renmetia.oauth.client.exception.OauthClientException;
import com.renmetia.oauth.verifier.key.KeyDownloader;
import com.renmetia.oauth.verifier.key.KeyIdProvider;
import com.auth0.jwk.Jwk;
import com.auth0.jwk.JwkProvider;
import com.auth0.jwk.UrlJwkProvider;

import java.security.PublicKey;

public class WellKnownKeyDownloader implements KeyDownloader, KeyIdProvider {

	private String url;

	private PublicKeyCacheHandler cacheHandler;

	public WellKnownKeyDownloader(String url) {
		this.url = url;
		this.cacheHandler = new PublicKeyCacheHandler(this::getPublicKey);
	}

	@Override
	public PublicKey downloadKey(String keyId) {
		return cacheHandler.getPublicKeyCached(keyId);
	}

	@Override
	public PublicKey getPublicKey(PublicKey oldKey, String keyId) {
		try {

			// A new provider is built on each refresh, so nothing is kept between fetches except
			// the cached key.
			JwkProvider provider = new UrlJwkProvider(url);
			Jwk jwk = provider.get(keyId);
			if (jwk != null) {
				return jwk.getPublicKey();
			} else {
				// Thrown inside the try, so an unknown key ID goes through the same fallback as a
				// network failure.
				throw new Exception("ERR_KEY_ID_NOT_FOUND:" + keyId);
			}
		} catch (Throwable e) {

			// Keeps the old key on failure; throws only when there is none to fall back on.
			if (oldKey == null) {
				throw new OauthClientException("ERR_GET_PUBLIC_KEY:" + e.getMessage(), e);
			}
			return oldKey;
		}
	}
}
