/*
 * Mutable holder of the server URL, timeout and OAuth parameters, with setters replacing each
 * value. The five-argument constructor builds an OauthParamsImpl from the auth URL, client id and
 * client secret and delegates to the three-argument constructor.
 */
package com.renmetia.cert.client.impl;

import com.renmetia.cert.client.ClientConfig;
import com.renmetia.oauth.client.params.OauthParams;
import com.renmetia.oauth.client.params.impl.OauthParamsImpl;

public class ClientConfigImpl implements ClientConfig {

    private String url;
    private int timeout;
    private OauthParams oauthParams;

    public ClientConfigImpl(String url, int timeout, OauthParams oauthParams) {
        this.url = url;
        this.timeout = timeout;
        this.oauthParams = oauthParams;
    }

    public ClientConfigImpl(String url, int timeout, String authUrl, String clientId, String clientSecret) {
        // Builds OauthParamsImpl from the three values, so later changes to these strings don't
        // reach this config unless setOauthParams replaces the object.
        this(url, timeout, new OauthParamsImpl(authUrl, clientId, clientSecret));
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public int getTimeout() {
        return timeout;
    }

    @Override
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    @Override
    public OauthParams getOauthParams() {
        return oauthParams;
    }

    @Override
    public void setOauthParams(OauthParams oauthParams) {
        this.oauthParams = oauthParams;
    }
}
