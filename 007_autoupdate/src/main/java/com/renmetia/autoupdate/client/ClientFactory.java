/*
 * Builds one LatestVersionsClient, one DownloadFileVersionClient and one LastAppVersionClient for
 * the same base url and timeout. The getters hand out these same three instances to every caller.
 * The OauthParams constructor passes the same parameters to all three, and the other constructor
 * builds them without it.
 */
package com.renmetia.autoupdate.client;

import com.renmetia.oauth.client.params.OauthParams;

public class ClientFactory {
	private LatestVersionsClient latestVersionClient;
	private DownloadFileVersionClient downloadFileClient;
	private LastAppVersionClient lastVersionClient;
	
	/**
	 * The int timeout widens to the long that the client constructors take.
	 */
	public ClientFactory(String url, int timeout) {
		latestVersionClient = new LatestVersionsClient(url, timeout);
		downloadFileClient = new DownloadFileVersionClient(url, timeout);
		lastVersionClient = new LastAppVersionClient(url, timeout);
	}
	
	public ClientFactory(String url, int timeout, OauthParams oauthParams) {
		latestVersionClient = new LatestVersionsClient(url, timeout, oauthParams);
		downloadFileClient = new DownloadFileVersionClient(url, timeout, oauthParams);
		lastVersionClient = new LastAppVersionClient(url, timeout, oauthParams);
	}
	
	public LastAppVersionClient getLastVersionClient() {
		return lastVersionClient;
	}
	
	public DownloadFileVersionClient getDownloadFileClient() {
		return downloadFileClient;
	}
	
	public LatestVersionsClient getLatestVersionClient() {
		return latestVersionClient;
	}
}
