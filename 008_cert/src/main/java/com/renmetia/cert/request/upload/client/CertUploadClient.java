/*
 * Contract for sending certificate material to the remote service. It covers either an SSL request
 * tied to a localizator with a status URL, or a bare CSR sent with contact details.
 */
package com.renmetia.cert.request.upload.client;

import com.renmetia.cert.generator.CertGenerationResult;
import com.renmetia.cert.profile.CertProfile;
import com.renmetia.cert.profile.ContactInfo;
import com.renmetia.cert.request.upload.client.response.CertUploadResponse;
import com.renmetia.pkcs10.PKCS10Request;

public interface CertUploadClient {

	
	public CertUploadResponse uploadSSL(String localizator, CertProfile profile, CertGenerationResult result, String statusUrl);

	public CertUploadResponse uploadCSR(String profile, ContactInfo contactInfo, PKCS10Request csr);
	
}
