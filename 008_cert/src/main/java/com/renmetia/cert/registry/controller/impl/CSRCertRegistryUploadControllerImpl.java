/*
 * Adapts a CertRegistryClient to the CSR upload contract by passing each request straight to
 * uploadCSRCertRegistry and returning the client's response unchanged.
 */
package com.renmetia.cert.registry.controller.impl;

import com.renmetia.cert.registry.client.CertRegistryClient;
import com.renmetia.cert.registry.client.request.CSRProfileRegistryRequest;
import com.renmetia.cert.registry.controller.CSRCertRegistryUploadController;
import com.renmetia.oauth.json.BasicResponse;

public class CSRCertRegistryUploadControllerImpl implements CSRCertRegistryUploadController {

    private CertRegistryClient client;

    public CSRCertRegistryUploadControllerImpl(CertRegistryClient client) {
        this.client = client;
    }

    @Override
    public BasicResponse uploadRegistryCSR(CSRProfileRegistryRequest request) {
        return client.uploadCSRCertRegistry(request);
    }

}
