/*
 * Client-credentials token request whose fields and getters keep the underscored names, so a
 * bean-based serializer emits grant_type, client_id, client_secret and scope unchanged.
 */
package com.renmetia.oauth.json;

public class CredentialRequest {

	private String grant_type;
	private String client_id;
	private String client_secret;
	private String scope;

	public CredentialRequest() {}

	public CredentialRequest(String grant_type, String client_id, String client_secret, String scope) {
		this.grant_type = grant_type;
		this.client_id = client_id;
		this.client_secret = client_secret;
		this.scope = scope;
	}

	public String getGrant_type() {
		return grant_type;
	}

	public String getClient_id() {
		return client_id;
	}

	public String getClient_secret() {
		return client_secret;
	}

	public String getScope() {
		return scope;
	}
}
