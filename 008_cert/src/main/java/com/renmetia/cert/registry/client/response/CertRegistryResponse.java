/*
 * Response to a certificate registry upload, adding a mail password and an SMS password to the
 * inherited success and error state. createCertRegistry returns it only when isSuccess() is true.
 */
package com.renmetia.cert.registry.client.response;

import com.renmetia.oauth.json.BasicResponse;

public class CertRegistryResponse extends BasicResponse {

    private String mailPassword;
    private String smsPassword;

    public CertRegistryResponse() {
    }

    public String getMailPassword() {
        return mailPassword;
    }
    public void setMailPassword(String mailPassword) {
        this.mailPassword = mailPassword;
    }

    public String getSmsPassword() {
        return smsPassword;
    }
    public void setSmsPassword(String smsPassword) {
        this.smsPassword = smsPassword;
    }

}
