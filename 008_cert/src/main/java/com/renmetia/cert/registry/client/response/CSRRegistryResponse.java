/*
 * Carries the outcome of a CSR registry upload, a localizator and a key hash, on top of the
 * success and error state inherited from BasicResponse.
 */
package com.renmetia.cert.registry.client.response;

import com.renmetia.oauth.json.BasicResponse;

public class CSRRegistryResponse extends BasicResponse {

    private String localizator;
    private String keyHash;
    
    public CSRRegistryResponse() {}

    /**
     * Builds a response already marked successful. The no-argument constructor leaves success as
     * BasicResponse sets it, so setters can fill it in.
     */
    public CSRRegistryResponse(String localizator, String keyHash) {
        this.localizator = localizator;
        this.keyHash = keyHash;
        this.setSuccess(true);
    }

    public String getLocalizator() {
        return localizator;
    }
    
    public void setLocalizator(String localizator) {
        this.localizator = localizator;
    }

    public String getKeyHash() {
        return keyHash;
    }
    
    public void setKeyHash(String keyHash) {
        this.keyHash = keyHash;
    }

}
