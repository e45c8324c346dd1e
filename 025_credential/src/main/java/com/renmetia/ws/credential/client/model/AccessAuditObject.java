/*
 * Holds audit data for one request. Client sends the url, app version, IP address and app name as
 * query parameters. The stored dateRequestPermission is read only by Client's package-private
 * buildURIWithParams overload. The constructor takes url, appVersion, ipAddress and appName in
 * that order.
 */
package com.renmetia.ws.credential.client.model;

import java.util.Date;

public class AccessAuditObject {

	private String url;
	private String appVersion;
	private String ipAddress;
	private String appName;
	private Date dateRequestPermission;

	public AccessAuditObject() {}

	public AccessAuditObject(String url, String appVersion, String ipAddress, String appName, Date dateRequestPermission) {
		this.url = url;
		this.appVersion = appVersion;
		this.ipAddress = ipAddress;
		this.appName = appName;
		this.dateRequestPermission = dateRequestPermission;
	}

	public String getUrl() {
		return url;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public String getIpAddress() {
		return ipAddress;
	}
	public String getAppName() {
		return appName;
	}

	public Date getDateRequestPermission() {
		return dateRequestPermission;
	}

}
