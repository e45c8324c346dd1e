package com.renmetia.oauth.verifier.key;

import java.security.PublicKey;

/**
 * Interface that returns the public Key given a KeyId and Key Issuer.
 */
public interface KeyProvider {

	/**
	 * This interface method returns the public key.
	 * @param keyId The same key ID (kid) field in JWS
	 * @param issuer url used for the .well-known OpenID provider to find the Public key.
	 * @return PublicKey
	 */
	public PublicKey getKey(String keyId, String issuer);

}
