/*
 * Contract for sending a certificate to the remote service for checking and getting a validation
 * response back.
 */
package com.renmetia.cert.validation.client;

import com.renmetia.cert.validation.client.request.CertValidationRequest;
import com.renmetia.cert.validation.client.response.CertValidationResponse;

public interface CertValidationClient {

	public CertValidationResponse validateCertificate(CertValidationRequest request);
}
