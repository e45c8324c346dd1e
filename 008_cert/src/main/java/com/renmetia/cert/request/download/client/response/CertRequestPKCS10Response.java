/*
 * Reply to a PKCS#10 download, holding the request as a single string beside the inherited success
 * and error fields.
 */
package com.renmetia.cert.request.download.client.response;

import com.renmetia.oauth.json.BasicResponse;

public class CertRequestPKCS10Response extends BasicResponse {

    private String pkcs10;
    
    public String getPkcs10() {
        return pkcs10;
    }
    
    public void setPkcs10(String pkcs10) {
        this.pkcs10 = pkcs10;
    }

}
