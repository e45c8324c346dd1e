/*
 * Declares the registry client calls: uploading a certificate, downloading a signed request
 * located by a LocalizatorRequest, and uploading a CSR with its profile. Each call returns its own
 * response type.
 */
package com.renmetia.cert.registry.client;

import com.renmetia.cert.client.request.LocalizatorRequest;
import com.renmetia.cert.registry.client.request.CSRProfileRegistryRequest;
import com.renmetia.cert.registry.client.request.CertUploadRegistry;
import com.renmetia.cert.registry.client.response.CSRRegistryResponse;
import com.renmetia.cert.registry.client.response.CertRegistryResponse;
import com.renmetia.cert.registry.client.response.DownloadSignedRequestResponse;

public interface CertRegistryClient {
	
	CertRegistryResponse uploadCertRegistry(CertUploadRegistry regRequest);
	
	DownloadSignedRequestResponse downloadCertRegistry(LocalizatorRequest request);
	
	CSRRegistryResponse uploadCSRCertRegistry(CSRProfileRegistryRequest regRequest);

}
