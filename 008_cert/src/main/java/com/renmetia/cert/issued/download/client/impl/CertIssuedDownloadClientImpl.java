/*
 * Fetches an issued certificate by sending the request as JSON to the /cert/download path through
 * the shared base client.
 */
package com.renmetia.cert.issued.download.client.impl;

import com.renmetia.cert.client.AbstractCertClient;
import com.renmetia.cert.client.ClientConfig;
import com.renmetia.cert.issued.download.client.CertIssuedDownloadClient;
import com.renmetia.cert.issued.download.client.exception.CertIssuedDownloadException;
import com.renmetia.cert.issued.download.client.request.CertProfileDownloadRequest;
import com.renmetia.cert.issued.download.client.response.CertProfileDownloadResponse;

public class CertIssuedDownloadClientImpl extends AbstractCertClient implements CertIssuedDownloadClient {

	public CertIssuedDownloadClientImpl(ClientConfig config) {
		super(config);
	}

	@Override
	public CertProfileDownloadResponse downloadIssuedCertificate(CertProfileDownloadRequest request) {
		
		// This initial value is never returned: the call below either replaces it or the method
		// throws.
		CertProfileDownloadResponse response = new CertProfileDownloadResponse();
		
		try {
			response = handleJsonRequest("/cert/download", request, CertProfileDownloadResponse.class).get();
			
		}catch (Throwable e) {
			throw new CertIssuedDownloadException(e);
		}
		
		return response;
	}

}
