/*
 * Token reply that carries only the access_token value.
 */
package com.renmetia.oauth.json;

public class TokenResponse {

	private String access_token;

	public TokenResponse() {}

	public String getAccess_token() {
		return access_token;
	}
}
