/*
 * Mutable connection settings for the service clients: base URL, timeout and OAuth parameters,
 * which AbstractCertClient reads when a client is built.
 */
package com.renmetia.cert.client;

import com.renmetia.oauth.client.params.OauthParams;

public interface ClientConfig {
    
    String getUrl();
    
    void setUrl(String url);
    
    int getTimeout();
    
    void setTimeout(int timeout);
    
    OauthParams getOauthParams();
    
    void setOauthParams(OauthParams oauthParams);
    
}
