/*
 * Wraps one string result; after the no-argument constructor it is null until setResult is called.
 */
package com.renmetia.cryptotoken.json;

public class CryptoResponse extends ANFCTServerResponse {

	private String result;
	
	public CryptoResponse(String result) {
		this.result=result;
	}
	
	
	public CryptoResponse() {
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}
	
	
}
