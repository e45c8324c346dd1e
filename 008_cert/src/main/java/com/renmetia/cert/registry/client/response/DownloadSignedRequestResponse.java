/*
 * Holds a downloaded signed request and its profile as strings, alongside the inherited success
 * and error fields.
 */
package com.renmetia.cert.registry.client.response;

import com.renmetia.oauth.json.BasicResponse;
import com.fasterxml.jackson.annotation.JsonProperty;

public class DownloadSignedRequestResponse extends BasicResponse {

    /**
     * Jackson reads and writes this field under the hyphenated key signed-request rather than the
     * Java field name.
     */
    @JsonProperty("signed-request")
    private String signedRequest;

    @JsonProperty("profile")
    private String profile;

    public String getSignedRequest() {
        return signedRequest;
    }

    public void setSignedRequest(String signedRequest) {
        this.signedRequest = signedRequest;
    }

    public String getProfile() {
        return profile;
    }
    
    public void setProfile(String profile) {
        this.profile = profile;
    }

    
}
