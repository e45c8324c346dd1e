package com.renmetia.oauth.verifier.impl;

import com.renmetia.oauth.client.PublicKeyClient;
import com.renmetia.oauth.client.impl.PublicKeyClientRestApiImpl;
import com.renmetia.oauth.json.TokenResponse;
import com.renmetia.oauth.verifier.JWTVerifier;
import com.renmetia.oauth.verifier.key.KeyProvider;
import com.renmetia.oauth.verifier.key.impl.CachedMapKeyProvider;
import com.renmetia.oauth.verifier.key.impl.RestApiKeyDownloader;
import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.interfaces.DecodedJWT;

import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;

/**
 * This class will be used to verify a jwt key. The instance of this class
 * will receive a jwt with the headers, payload and signature. 
 * 
 * In order to check if the jwt is validate, the class will decode the header
 * to find the correct signing key to use. Once the correct key is found, that
 * key will be used to verify the signature of the jwt. The signing key is
 * obtained from the key provider using the key ID (kid) and issuer of the JWS.
 */
public class JWTAccessTokenVerifier implements JWTVerifier {
	
	/**
	 * Chooses a key source by token issuer, and each source caches its key.
	 */
	private KeyProvider keyProvider; 
	
	/**
	 * The constructor of this class creates a Public Key Client map which caches the keys.
	 * 
	 * @param url
	 * @param timeout
	 * @param clientId
	 * @param clientSecret
	 */
	public JWTAccessTokenVerifier(String url, int timeout, String clientId, String clientSecret) {
		PublicKeyClient client = new PublicKeyClientRestApiImpl(url, timeout);
		keyProvider = new CachedMapKeyProvider(new RestApiKeyDownloader(client, clientId, clientSecret));
	}
	
	/**
	 * Without a REST client, a token with no issuer is looked up under the literal issuer
	 * "restapi".
	 */
	public JWTAccessTokenVerifier() {
		keyProvider = new CachedMapKeyProvider();
	}

	/**
	 * Synchronized so concurrent calls never touch the unsynchronized TreeMap and cache state at
	 * once.
	 */
	@Override
	public synchronized DecodedJWT verify(TokenResponse jwt) throws Throwable {

		//Decoding token to get JWS key id....
		DecodedJWT token =  JWT.decode(jwt.getAccess_token());			
			
		PublicKey key = keyProvider.getKey(token.getKeyId(), token.getIssuer());			
		if (key != null) {	
			token = verifyToken(jwt, key);
		} else {
			// When no key is found this throws, so the token is never returned unverified.
			throw new Exception("ERR_NULL_OAUTH_PUBLIC_KEY");
		}
			
		return token;
	}
		
	
	/**
	 * This method triggers the verification.
	 * @param jwt token response holding the access token.
	 * @param key
	 */
	private DecodedJWT verifyToken(TokenResponse jwt, PublicKey key) {
		// Only RS256 is accepted. A non-RSA key fails here with ClassCastException.
		Algorithm algorithm = Algorithm.RSA256((RSAPublicKey) key, null);
		com.auth0.jwt.JWTVerifier verifier = JWT.require(algorithm).build();
		DecodedJWT jwtDecoded = verifier.verify(jwt.getAccess_token()); //throws exception if not verified
		algorithm.verify(jwtDecoded);
		return jwtDecoded;
	}
	
}
