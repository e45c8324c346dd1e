/*
 * Asks for the device list under the command "getDevices", naming manager types to skip.
 */
package com.renmetia.cryptotoken.json;

import com.renmetia.cryptotoken.tkmanager.ManagerType;

public class GetDevicesRequest extends ANFCTServerRequest {
	
	ManagerType[] ignored;
	
	/**
	 * Unlike the varargs constructor, this one sets neither the command nor the ignored array, so
	 * both stay null.
	 */
	public GetDevicesRequest() {
				
	}
	
	public GetDevicesRequest( ManagerType... ignored) {
		super("getDevices");
		this.ignored=ignored;
	}

	
	public ManagerType[] getIgnored() {
		return ignored;
	}
	
	
}
