/*
 * Request body for the issued-certificate download, carrying only a public key hash, which the
 * no-argument constructor leaves null.
 */
package com.renmetia.cert.issued.download.client.request;

import com.renmetia.oauth.json.BasicRequest;

public class CertProfileDownloadRequest extends BasicRequest {

	private String publicKeyHash;
	
	public CertProfileDownloadRequest(){
		
	}

	public CertProfileDownloadRequest(String publicKeyHash) {
		this.publicKeyHash=publicKeyHash;
	}

	public String getPublicKeyHash() {
		return publicKeyHash;
	}
	
}
