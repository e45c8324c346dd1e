/*
 * Returns a public key for a key ID; the implementations here cache it.
 */
package com.renmetia.oauth.verifier.key;

import java.security.PublicKey;

public interface KeyDownloader {
	
	public PublicKey downloadKey(String keyId);

}
