/*
 * Contract for registering a signed certificate profile under a given localizator.
 */
package com.renmetia.cert.registry.controller;

import com.renmetia.cert.registry.client.response.CertRegistryResponse;

public interface CertRegistryUploadController {

    CertRegistryResponse createCertRegistry(String localizator);
}
