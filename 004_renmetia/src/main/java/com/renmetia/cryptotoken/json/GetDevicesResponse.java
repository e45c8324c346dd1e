/*
 * Carries the list of devices found; setDevices stores the given list reference directly.
 */
package com.renmetia.cryptotoken.json;

import com.renmetia.cryptotoken.device.DeviceInfo;

import java.util.List;

public class GetDevicesResponse extends ANFCTServerResponse {
	
	List<DeviceInfo> devices;
	
	
	public List<DeviceInfo> getDevices() {
		return devices;
	}

	public void setDevices(List<DeviceInfo> certificates) {
		this.devices = certificates;
	}

}
