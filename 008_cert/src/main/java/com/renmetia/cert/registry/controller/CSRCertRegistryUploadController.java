/*
 * Contract for sending a CSR profile registry request and receiving the generic response.
 */
package com.renmetia.cert.registry.controller;

import com.renmetia.cert.registry.client.request.CSRProfileRegistryRequest;
import com.renmetia.oauth.json.BasicResponse;

public interface CSRCertRegistryUploadController {

    BasicResponse uploadRegistryCSR(CSRProfileRegistryRequest request);

}
