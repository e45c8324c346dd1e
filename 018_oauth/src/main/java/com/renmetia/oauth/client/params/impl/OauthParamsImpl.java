/*
 * Holds the OAuth endpoint, client id, client secret and an optional scope, set once in the
 * constructors and returned through the OauthParams getters.
 */
package com.renmetia.oauth.client.params.impl;

import com.renmetia.oauth.client.params.OauthParams;

public class OauthParamsImpl implements OauthParams {

	private String authUrl;
	private String clientId;
	private String clientSecret;
	private String scope;

	/**
	 * The three-argument form leaves scope null, so getScope can return null.
	 */
	public OauthParamsImpl(String authUrl, String clientId, String clientSecret) {
		this(authUrl, clientId, clientSecret, null);
	}

	public OauthParamsImpl(String authUrl, String clientId, String clientSecret, String scope) {
		this.authUrl = authUrl;
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.scope = scope;
	}

	@Override
	public String getAuthUrl() {
		return authUrl;
	}

	@Override
	public String getClientSecret() {
		return clientSecret;
	}

	@Override
	public String getClientId() {
		return clientId;
	}

	@Override
	public String getScope() {
		return scope;
	}
}
