/*
 * Calls three JSON endpoints of a remote service through the inherited handleJsonRequest, each
 * under its own relative path. dataCertRequest and issueCertRequest send a certificate request and
 * read back a FileCertResponse. checkStatus wraps a localizator string in a LocalizatorRequest and
 * reads back a CertRequestStatusResponse. Each method returns the content of the AtomicReference
 * the base class hands back.
 */
package com.renmetia.ws.ar.client;

import com.renmetia.oauth.client.AbstractClient;
import com.renmetia.oauth.client.params.OauthParams;
import com.renmetia.ws.ar.json.AutomaticActivateRequest;
import com.renmetia.ws.ar.json.CertRequestStatusResponse;
import com.renmetia.ws.ar.json.DataCertRequest;
import com.renmetia.ws.ar.json.FileCertResponse;
import com.renmetia.ws.ar.json.LocalizatorRequest;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

public class ARServiceClient extends AbstractClient {

	public ARServiceClient(String url, long timeout, OauthParams oauthParams) {
		super(url, timeout, oauthParams);
	}
	
	public FileCertResponse dataCertRequest(DataCertRequest datacert) throws IOException {
		AtomicReference<FileCertResponse> res = handleJsonRequest("/request/cert", datacert, FileCertResponse.class);
		return res.get();
	}

	/**
	 * Returns the same response type as dataCertRequest, but the body is an
	 * AutomaticActivateRequest, so pin and the activate flag travel with the data fields.
	 */
	public FileCertResponse issueCertRequest(AutomaticActivateRequest datacert) throws IOException {
		AtomicReference<FileCertResponse> res = handleJsonRequest("/request/issue-cert", datacert, FileCertResponse.class);
		return res.get();
	}
	/**
	 * Consulta el estado de petición
	 * 
	 * @param localizator Localizador de la petición
	 */
	public CertRequestStatusResponse checkStatus(String localizator) throws IOException {
		return handleJsonRequest("/status/request", new LocalizatorRequest(localizator), CertRequestStatusResponse.class).get();
	}
	
}
