/*
 * Request for the latest versions of an application, given its id and current version. The token
 * is set separately through setToken.
 */
package com.renmetia.autoupdate.client.model;

import com.renmetia.oauth.json.BasicRequest;

public class LatestVersionsRequest extends BasicRequest {
	private String appId;
	private String version;
	private String token;

	public LatestVersionsRequest(String appId, String version) {
		this.appId = appId;
		this.version = version;
	}

	public void setToken(String token) {
		this.token = token;
	}
}
