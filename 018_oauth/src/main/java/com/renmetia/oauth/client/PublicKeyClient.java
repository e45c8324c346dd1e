/*
 * Contract for fetching a public key in exchange for a credential request.
 */
package com.renmetia.oauth.client;

import com.renmetia.oauth.json.CredentialRequest;

import java.security.PublicKey;

public interface PublicKeyClient {

	public PublicKey getPublicKey(CredentialRequest credentialRequest) throws Throwable;

}
