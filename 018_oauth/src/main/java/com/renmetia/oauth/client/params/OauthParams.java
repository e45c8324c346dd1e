/*
 * Read-only accessors for an authorization URL, client credentials and scope.
 */
package com.renmetia.oauth.client.params;

public interface OauthParams {
	
	String getAuthUrl();
	
	String getClientSecret();
	
	String getClientId();
	
	String getScope();

}
