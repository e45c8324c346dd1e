/*
 * Contract for fetching a stored certificate request by localizator and password.
 */
package com.renmetia.cert.request.download.controller;

import com.renmetia.cert.request.model.CertRequest;

public interface CertRequestDownloadController {


	public CertRequest downloadCertRequest(String localizator, String password);
	
}
