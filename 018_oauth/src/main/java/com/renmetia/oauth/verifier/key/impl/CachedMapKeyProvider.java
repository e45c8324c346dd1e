/*
 * Chooses a key downloader per JWT issuer and asks it for the key. A missing issuer maps to the
 * preset "restapi" entry. Every other issuer is treated as a URL and gets its own
 * WellKnownKeyDownloader on first lookup, which is reused afterward.
 */
package com.renmetia.oauth.verifier.key.impl;

import com.renmetia.oauth.verifier.key.KeyDownloader;
import com.renmetia.oauth.verifier.key.KeyProvider;

import java.security.PublicKey;
import java.util.Map;
import java.util.TreeMap;

public class CachedMapKeyProvider implements KeyProvider{
	
	private Map<String, KeyDownloader> map;
	
	private final String defaultIssuer = "restapi";
	
	public CachedMapKeyProvider(KeyDownloader defaultDownloader) {
		map = new TreeMap<>();
		map.put(defaultIssuer, defaultDownloader);
	}
	
	public CachedMapKeyProvider() {
		map = new TreeMap<>();
	}

	@Override
	public PublicKey getKey(String keyId, String issuer) {
		// Tokens without an issuer claim fall back to the downloader given to the constructor.
		if(issuer == null)
			issuer = defaultIssuer;
		KeyDownloader keyProvider = map.get(issuer);
		if(keyProvider == null) {
			keyProvider = new WellKnownKeyDownloader(issuer);
			map.put(issuer, keyProvider);
		}
		PublicKey publicKey = keyProvider.downloadKey(keyId);
		return publicKey;
	}

	
}
