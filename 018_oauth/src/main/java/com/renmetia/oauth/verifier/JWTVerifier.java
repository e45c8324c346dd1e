package com.renmetia.oauth.verifier;

import com.renmetia.oauth.json.TokenResponse;
import com.auth0.jwt.interfaces.DecodedJWT;

/**
 * Contract for checking an access token. Implementations throw on any failure.
 */
public interface JWTVerifier {

	/**
	 * This method verifies the Json Web Token access token and throws an exception if there
	 * is any type of problem.
	 * 
	 * @param jwt
	 * @throws Throwable 
	 */
	public DecodedJWT verify(TokenResponse jwt) throws Throwable;
	
}
