/*
 * JSON body for an SSL request upload: the localizator, the PEM CSR, the serial number text, the
 * policy and an optional status URL.
 */
package com.renmetia.cert.request.upload.client.request;

import com.renmetia.oauth.json.BasicRequest;

public class CertUploadRequest extends BasicRequest{

	
	private String localizator;
	private String csr;
	private String serial;
	private String policy;
	private String statusUrl;
	
	/**
	 * The no-argument constructor plus the setters allow the fields to be filled one by one.
	 */
	public CertUploadRequest() {}
	
	/**
	 * The parameter order differs from the field order: policy is second and csr is third.
	 * statusUrl stays null until setStatusUrl is called.
	 */
	public CertUploadRequest(String localizator,String policy,String csr,String serial) {
		this.csr=csr;
		this.serial=serial;
		this.localizator=localizator;
		this.policy=policy;
	}
	
	public String getLocalizator() {
		return localizator;
	}

	public void setLocalizator(String localizator) {
		this.localizator = localizator;
	}

	public String getCsr() {
		return csr;
	}

	public void setCsr(String csr) {
		this.csr = csr;
	}

	public String getSerial() {
		return serial;
	}

	public void setSerial(String serial) {
		this.serial = serial;
	}

	public String getPolicy() {
		return policy;
	}

	public void setPolicy(String policy) {
		this.policy = policy;
	}

	public String getStatusUrl() {
		return statusUrl;
	}

	public void setStatusUrl(String statusUrl) {
		this.statusUrl = statusUrl;
	}
	
}
