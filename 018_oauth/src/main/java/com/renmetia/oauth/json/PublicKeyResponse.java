/*
 * A response type exposing a single key string through getKey.
 */
package com.renmetia.oauth.json;

public class PublicKeyResponse extends BasicResponse {
	
	private String key;

	public String getKey() {
		return key;
	}

}
