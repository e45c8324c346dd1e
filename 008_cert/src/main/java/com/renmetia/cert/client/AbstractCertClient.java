/*
 * The base for service clients: it passes the configured URL and timeout to the parent client,
 * then sets the OAuth parameters.
 */
package com.renmetia.cert.client;

import com.renmetia.oauth.client.AbstractClient;

public abstract class AbstractCertClient extends AbstractClient {

    public AbstractCertClient(ClientConfig clientConfig) {
        super(clientConfig.getUrl(), clientConfig.getTimeout());
        this.setOauthParams(clientConfig.getOauthParams());
    }
}
