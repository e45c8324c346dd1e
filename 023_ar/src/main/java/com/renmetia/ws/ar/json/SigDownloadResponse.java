/*
 * Response body that adds to BasicResponse a sig string and the certificate request data it came
 * with, each read and written through a plain getter and setter.
 */
package com.renmetia.ws.ar.json;

import com.renmetia.oauth.json.BasicResponse;

public class SigDownloadResponse extends BasicResponse {

	private String sig;
	private DataCertRequest certRequest;

	public String getSig() {
		return sig;
	}

	public void setSig(String sig) {
		this.sig = sig;
	}

	public DataCertRequest getCertRequest() {
		return certRequest;
	}

	public void setCertRequest(DataCertRequest certRequest) {
		this.certRequest = certRequest;
	}
}
