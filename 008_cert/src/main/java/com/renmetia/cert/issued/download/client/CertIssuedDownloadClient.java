/*
 * Declares the client call that exchanges a public-key-hash request for the issued certificate
 * response.
 */
package com.renmetia.cert.issued.download.client;

import com.renmetia.cert.issued.download.client.request.CertProfileDownloadRequest;
import com.renmetia.cert.issued.download.client.response.CertProfileDownloadResponse;

public interface CertIssuedDownloadClient {

	CertProfileDownloadResponse downloadIssuedCertificate(CertProfileDownloadRequest request);

}
