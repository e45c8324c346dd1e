package com.renmetia.cryptotoken.json;

/**
 * Generic class for all responses to an {@link ANFCTServerRequest}.
 */
public abstract class ANFCTServerResponse {

	protected ANFCTServerResponse() {
	}
}
