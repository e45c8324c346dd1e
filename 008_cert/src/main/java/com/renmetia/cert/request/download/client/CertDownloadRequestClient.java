/*
 * Client contract for fetching a registered request by localizator: either the signed request with
 * its profile, which needs a PIN, or the PKCS#10 request.
 */
package com.renmetia.cert.request.download.client;

import com.renmetia.cert.request.download.client.response.CertDownloadRequestResponse;
import com.renmetia.cert.request.download.client.response.CertRequestPKCS10Response;

public interface CertDownloadRequestClient {

    public CertDownloadRequestResponse downloadCertRequest(String localizator, String pin);

    public CertRequestPKCS10Response downloadCertRequestPKCS10(String localizator);

}
