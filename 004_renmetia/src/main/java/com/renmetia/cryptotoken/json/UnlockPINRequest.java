/*
 * Names a device by manager type and serial number and carries the parameters for unlocking its
 * PIN. The no-argument constructor fixes the command to "unlockPIN" and leaves the other fields
 * null, while the full constructor takes the command from the caller.
 */
package com.renmetia.cryptotoken.json;

import com.renmetia.cryptotoken.api.tkmanager.params.UnlockPINParams;
import com.renmetia.cryptotoken.tkmanager.ManagerType;

public class UnlockPINRequest extends ANFCTServerRequest{
	
	private UnlockPINParams params;
	
	private ManagerType deviceType;
	
	private String serialNumber;
	
	public UnlockPINRequest() {
		super("unlockPIN");
	}

	public UnlockPINRequest( String command, UnlockPINParams params,
			ManagerType deviceType, String serialNumber) {
		super(command);
		this.params=params;
		this.deviceType=deviceType;
		this.serialNumber=serialNumber;		
	}
	
	public UnlockPINParams getParams() {
		return params;
	}
	
	public ManagerType getDeviceType() {
		return deviceType;
	}
	
	public String getSerialNumber() {
		return serialNumber;
	}
}
