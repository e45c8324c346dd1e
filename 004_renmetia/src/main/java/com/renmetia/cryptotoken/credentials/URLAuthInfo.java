package com.renmetia.cryptotoken.credentials;

import java.net.URL;

/**
 * Mutable holder of the URL, application name, version and IP used for URL authorization.
 */
public interface URLAuthInfo {
	
	public URL getUrl();
	
	public String getAppName();
	
	public String getVersion();
	
	public String getIp();
	
	public void setUrl(URL url);
	
	public void setAppName(String appName);
	
	public void setVersion(String version);
	
	public void setIp(String ip);
	
	/**
	 * Checks if the URL authorization data is complete and can be used
	 */
	public boolean isUsable();

}
