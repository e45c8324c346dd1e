/*
 * Sends no data beyond the fixed "reconnectSCards" command.
 */
package com.renmetia.cryptotoken.json;

public class ReconnectSCardRequest extends ANFCTServerRequest{
	
	public ReconnectSCardRequest() {
		super("reconnectSCards");
	}

}
