/*
 * Holds the keyHash string on top of BasicResponse; it stays null until setKeyHash is called.
 */
package com.renmetia.cert.request.upload.client.response;

import com.renmetia.oauth.json.BasicResponse;

public class CertUploadResponse extends BasicResponse {

	private String keyHash;

	public CertUploadResponse() {}

	public String getKeyHash() {
		return keyHash;
	}

	public void setKeyHash(String keyHash) {
		this.keyHash = keyHash;
	}
}
