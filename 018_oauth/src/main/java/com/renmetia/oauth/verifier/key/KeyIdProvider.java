/*
 * Fetches a public key by ID, given the key held before.
 */
package com.renmetia.oauth.verifier.key;

import java.security.PublicKey;

public interface KeyIdProvider {
	
	public PublicKey getPublicKey(PublicKey oldKey, String keyId);

}
