/*
 * Fetches registered requests through the JSON handling inherited from AbstractCertClient. Each
 * method wraps its arguments in a request object, sends it to a fixed path and returns the reply,
 * unwrapped with get() and typed as the matching response class. Any Throwable raised along the
 * way, Errors included, is rethrown as CertRegistryUploadException, so callers see one unchecked
 * type.
 */
package com.renmetia.cert.request.download.client.impl;

import com.renmetia.cert.client.AbstractCertClient;
import com.renmetia.cert.client.ClientConfig;
import com.renmetia.cert.client.request.LocalizatorRequest;
import com.renmetia.cert.registry.exception.CertRegistryUploadException;
import com.renmetia.cert.request.download.client.CertDownloadRequestClient;
import com.renmetia.cert.request.download.client.request.CertDownloadRequest;
import com.renmetia.cert.request.download.client.response.CertDownloadRequestResponse;
import com.renmetia.cert.request.download.client.response.CertRequestPKCS10Response;

public class DefaultCertDownloadRequestClient extends AbstractCertClient implements CertDownloadRequestClient {

    public DefaultCertDownloadRequestClient(ClientConfig config) {
        super(config);
    }

    /**
     * Download signed request (metadata) using localizator and pin
     */
    @Override
    public CertDownloadRequestResponse downloadCertRequest(String localizator, String pin) {
        // This placeholder is reassigned on success and is never returned on failure, because the
        // catch rethrows.
        CertDownloadRequestResponse response = new CertDownloadRequestResponse();
        try {
            CertDownloadRequest request = new CertDownloadRequest(localizator, pin);
            // If get() throws while unwrapping the handler's result, the catch below handles it
            // like any other failure.
            response = handleJsonRequest("/registry/download-signed-request", request, 
                    CertDownloadRequestResponse.class).get();
        } catch (Throwable e) {
            throw new CertRegistryUploadException(e);
        }
        return response;
    }

    /**
     * Download PKCS10 request using localizator
     */
    @Override
    public CertRequestPKCS10Response downloadCertRequestPKCS10(String localizator) {
        CertRequestPKCS10Response response = new CertRequestPKCS10Response();
        try {
            LocalizatorRequest request = new LocalizatorRequest(localizator);
            // Only the localizator is sent here; no PIN is involved in the PKCS#10 download.
            response = handleJsonRequest("/request/download-pkcs10", request, 
                    CertRequestPKCS10Response.class).get();
        } catch (Throwable e) {
            throw new CertRegistryUploadException(e);
        }
        return response;
    }

}
