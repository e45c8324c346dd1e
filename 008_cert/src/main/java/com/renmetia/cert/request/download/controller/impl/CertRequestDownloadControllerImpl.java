/*
 * Fetches a certificate request from the remote service and turns the reply into a CertRequest
 * model. When the service reports failure, it throws an exception instead.
 */
package com.renmetia.cert.request.download.controller.impl;

import com.renmetia.cert.client.ClientConfig;
import com.renmetia.cert.request.download.client.CertDownloadRequestClient;
import com.renmetia.cert.request.download.client.impl.DefaultCertDownloadRequestClient;
import com.renmetia.cert.request.download.client.response.CertDownloadRequestResponse;
import com.renmetia.cert.request.download.controller.CertRequestDownloadController;
import com.renmetia.cert.request.download.exception.CertRequestDownloadException;
import com.renmetia.cert.request.model.CertRequest;
import com.renmetia.cert.request.model.impl.CertRequestImpl;

public class CertRequestDownloadControllerImpl implements CertRequestDownloadController{
	
	
	
	private ClientConfig clientConfig;
	
	public CertRequestDownloadControllerImpl(ClientConfig clientConfig) {
		this.clientConfig=clientConfig;
	}

	@Override
	public CertRequest downloadCertRequest(String localizator, String password) {
		// A new client is built on every call from the stored configuration, so nothing is shared
		// between downloads.
		CertDownloadRequestClient client=new DefaultCertDownloadRequestClient(this.clientConfig);
		CertDownloadRequestResponse response=client.downloadCertRequest(localizator, password);
		if(!response.isSuccess()) {
			// The failure carries the fixed code ERR_DOWNLOAD_REQUEST, and the service's error
			// text becomes the message of the wrapped cause.
			throw new CertRequestDownloadException("ERR_DOWNLOAD_REQUEST",new Exception(response.getError()));
		}else {
			// On success the model is built from the profile name and the signed request that the
			// response returns.
			return new CertRequestImpl(response.getProfile(), response.getSignedRequest());
		}
	}

}
