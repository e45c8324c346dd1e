/*
 * Sends certificate-registry requests through the inherited JSON request helper and turns any
 * failure into a registry exception. Each of the three methods passes a fixed path, a request
 * object and a response type to handleJsonRequest, then calls get() on what it returns. Any
 * Throwable, Errors included, is wrapped: uploadCertRegistry and uploadCSRCertRegistry raise the
 * upload exception, and downloadCertRegistry raises the download one.
 */
package com.renmetia.cert.registry.client.impl;

import com.renmetia.cert.client.AbstractCertClient;
import com.renmetia.cert.client.ClientConfig;
import com.renmetia.cert.client.request.LocalizatorRequest;
import com.renmetia.cert.registry.client.CertRegistryClient;
import com.renmetia.cert.registry.client.exception.CertRegistryDownloadException;
import com.renmetia.cert.registry.client.request.CSRProfileRegistryRequest;
import com.renmetia.cert.registry.client.request.CertUploadRegistry;
import com.renmetia.cert.registry.client.response.CSRRegistryResponse;
import com.renmetia.cert.registry.client.response.CertRegistryResponse;
import com.renmetia.cert.registry.client.response.DownloadSignedRequestResponse;
import com.renmetia.cert.registry.exception.CertRegistryUploadException;

public class DefaultCertRegistryClient extends AbstractCertClient implements CertRegistryClient {

	public DefaultCertRegistryClient(ClientConfig config){
		super(config);
	}

	@Override
	public CertRegistryResponse uploadCertRegistry(CertUploadRegistry registry) {
		CertRegistryResponse response = new CertRegistryResponse ();
		try{
			response = handleJsonRequest("/registry/upload", registry, CertRegistryResponse.class).get();
		}catch(Throwable e){
			throw new CertRegistryUploadException(e);
		}
		return response;
		
	}
	
	@Override
	public DownloadSignedRequestResponse downloadCertRegistry(LocalizatorRequest request) {
		// The placeholder instance exists so that its runtime class can serve as the response type
		// below. On success the value from get() replaces it, and on failure an exception is
		// thrown instead, so the placeholder itself is never returned.
		DownloadSignedRequestResponse response = new DownloadSignedRequestResponse ();
		try{
			response = handleJsonRequest("/registry/download-signed-request", request, response.getClass()).get();
		}catch(Throwable e){
			throw new CertRegistryDownloadException(e);
		}
		return response;
		
	}
	
	@Override
	public CSRRegistryResponse uploadCSRCertRegistry(
			CSRProfileRegistryRequest registry) {
		CSRRegistryResponse response = new CSRRegistryResponse ();
		try{
			response = handleJsonRequest("/registry/csr-upload", registry, CSRRegistryResponse.class).get();
		}catch(Throwable e){
			throw new CertRegistryUploadException(e);
		}
		return response;
	}

}
