/*
 * Request naming one file of an application version by path and hash. The token is not a
 * constructor argument and is set afterwards through setToken.
 */
package com.renmetia.autoupdate.client.model;

import com.renmetia.oauth.json.BasicRequest;

public class DownloadFileRequest extends BasicRequest {
	private String appId;
	private String version;
	private String path;
	private String hash;
	private String token;

	public DownloadFileRequest(String appId, String version, String path, String hash) {
		this.appId = appId;
		this.version = version;
		this.path = path;
		this.hash = hash;
	}

	public void setToken(String token) {
		this.token = token;
	}
}
