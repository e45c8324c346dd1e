/*
 * Contract for listing the removable drives currently detected on this machine.
 */
package com.renmetia.cryptotoken.usb;

import java.util.ArrayList;

public interface USBController {
	
	public ArrayList<USB> getUSBUnits();

}
