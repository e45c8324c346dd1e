/*
 * Reply to a signed-request download: the signed request and profile as strings under the keys
 * signed-request and profile. It adds a one-character status and the inherited success and error
 * fields.
 */
package com.renmetia.cert.request.download.client.response;

import com.renmetia.oauth.json.BasicResponse;
import com.fasterxml.jackson.annotation.JsonProperty;

public class CertDownloadRequestResponse extends BasicResponse {
    @JsonProperty("signed-request")
    private String signedRequest;
    @JsonProperty("profile")
    private String profile;
    /**
     * Stays at the char default of zero when the reply carries no status value.
     */
    private char status;
    
    public char getStatus() {
        return status;
    }
    public void setStatus(char status) {
        this.status = status;
    }
    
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
