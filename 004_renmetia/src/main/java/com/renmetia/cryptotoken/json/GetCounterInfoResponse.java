/*
 * Holds the AuthInfo answer to a counter-info request; after the no-argument constructor it is
 * null until setResult is called.
 */
package com.renmetia.cryptotoken.json;

import com.renmetia.cryptotoken.api.tkmanager.AuthInfo;

/**
 * Response that includes counter info for a device
 */
public class GetCounterInfoResponse extends ANFCTServerResponse {

	private AuthInfo result;
	
	public GetCounterInfoResponse(AuthInfo result) {
		this.result=result;
	}
	
	
	public GetCounterInfoResponse() {
	}

	public AuthInfo getResult() {
		return result;
	}

	public void setResult(AuthInfo result) {
		this.result = result;
	}
	
	
}
