/*
 * Creates a ClientConfigImpl, either from ready OAuth parameters or from a separate auth URL,
 * client id and secret. The implementation receives the separate values directly.
 */
package com.renmetia.cert.client;

import com.renmetia.cert.client.impl.ClientConfigImpl;
import com.renmetia.oauth.client.params.OauthParams;

public class ClientConfigFactory {

    public static ClientConfig createConfig(String url, int timeout, OauthParams oauthParams) {
        ClientConfig clientConfig = new ClientConfigImpl(url, timeout, oauthParams);

        return clientConfig;
    }

    public static ClientConfig createConfig(String url, int timeout, String authUrl, String clientId, String clientSecret) {
        ClientConfig clientConfig = new ClientConfigImpl(url, timeout, authUrl, clientId, clientSecret);

        return clientConfig;
    }
}
