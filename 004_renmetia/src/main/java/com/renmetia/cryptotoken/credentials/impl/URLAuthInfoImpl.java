/*
 * Mutable holder for the caller URL, application name, version and IP that the controller sends as
 * audit data. It counts as usable only when the last three are non-empty, whatever the URL.
 */
package com.renmetia.cryptotoken.credentials.impl;

import com.renmetia.cryptotoken.credentials.URLAuthInfo;

import java.net.MalformedURLException;
import java.net.URL;

public final class URLAuthInfoImpl implements URLAuthInfo {
    private URL url;
    private String appName;
    private String version;
    private String ip;
    
    public URLAuthInfoImpl() {
    }

    public URLAuthInfoImpl(String url, String appName, String version, String ip) throws MalformedURLException {
        // The string form throws `MalformedURLException` for text `URL` cannot parse, e.g. one
        // without a scheme.
        this(new URL(url), appName, version, ip);
    }

    public URLAuthInfoImpl(URL url, String appName, String version, String ip) {
        super();
        this.url = url;
        this.appName = appName;
        this.version = version;
        this.ip = ip;
    }

    @Override
    public URL getUrl() {
        return url;
    }

    @Override
    public String getAppName() {
        return appName;
    }

    @Override
    public String getVersion() {
        return version;
    }

    @Override
    public String getIp() {
        return ip;
    }
    
    @Override
    public void setUrl(URL url) {
        this.url = url;
    }

    @Override
    public void setAppName(String appName) {
        this.appName = appName;
    }

    @Override
    public void setVersion(String version) {
        this.version = version;
    }

    @Override
    public void setIp(String ip) {
        this.ip = ip;
    }
    
    @Override
    public boolean isUsable() {
        return (getAppName() != null && !getAppName().isEmpty() &&
                getVersion() != null && !getVersion().isEmpty() &&
                getIp() != null && !getIp().isEmpty());
    }
    
    @Override
    public String toString() {
        return  "URL:" + url + ", App: " + appName + ", ver:" + version + ", ip:" + ip;
    }
}
