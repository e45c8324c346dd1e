/*
 * Builds drive descriptions, backed by USBUnitImpl, from a mount path and serial.
 */
package com.renmetia.cryptotoken.usb;

import com.renmetia.cryptotoken.usb.impl.USBUnitImpl;

public class USBFactory {

	public static USB newUSB(String mountPoint, String uuid) {
		return new USBUnitImpl(mountPoint, uuid);
	}

}
