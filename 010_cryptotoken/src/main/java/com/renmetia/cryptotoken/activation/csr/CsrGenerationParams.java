/*
 * Mutable holder for the signature algorithm, token manager and key size that CSRElementsBuilder
 * passes on to the token's generateRequest.
 */
package com.renmetia.cryptotoken.activation.csr;

import com.renmetia.cryptotoken.tkmanager.TKManager;

public class CsrGenerationParams {
	private String signAlg;
	private TKManager token;
	/**
	 * Passed unchanged to generateRequest, together with signAlg.
	 */
	private int keySize;
	
	public CsrGenerationParams(String signAlg, TKManager token, int keySize) {
		this.signAlg = signAlg;
		this.token = token;
		this.keySize = keySize;
	}

	public String getSignAlg() {
		return signAlg;
	}

	public void setSignAlg(String signAlg) {
		this.signAlg = signAlg;
	}

	public TKManager getToken() {
		return token;
	}

	public void setToken(TKManager token) {
		this.token = token;
	}

	public int getKeySize() {
		return keySize;
	}

	public void setKeySize(int keySize) {
		this.keySize = keySize;
	}

}
