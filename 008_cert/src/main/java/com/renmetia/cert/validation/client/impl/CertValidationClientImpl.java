/*
 * Posts a CertValidationRequest as JSON to the /cert/lint path through the inherited request
 * helper. It returns the parsed CertValidationResponse.
 */
package com.renmetia.cert.validation.client.impl;

import com.renmetia.cert.client.AbstractCertClient;
import com.renmetia.cert.client.ClientConfig;
import com.renmetia.cert.issued.download.client.exception.CertIssuedDownloadException;
import com.renmetia.cert.validation.client.CertValidationClient;
import com.renmetia.cert.validation.client.request.CertValidationRequest;
import com.renmetia.cert.validation.client.response.CertValidationResponse;

public class CertValidationClientImpl extends AbstractCertClient implements CertValidationClient{

	
	public CertValidationClientImpl(ClientConfig config) {
		super(config);
	}

	@Override
	public CertValidationResponse validateCertificate(CertValidationRequest request) {
		CertValidationResponse response=new CertValidationResponse();
		
		try {
			// Any Throwable from the call or from get() is rethrown wrapped, so the empty initial
			// response is never returned when a failure occurs.
			response=handleJsonRequest("/cert/lint", request, CertValidationResponse.class).get();
		}catch(Throwable e) {
			throw new CertIssuedDownloadException(e);
		}
		
		return response;
	}
	

	
}
