/*
 * Picks the drive-listing implementation for the running platform: the Windows controller on
 * Windows, and the Linux controller on every other platform, where its constructor scans only if
 * os.name mentions Linux.
 */
package com.renmetia.cryptotoken.usb;

import com.renmetia.cryptotoken.usb.impl.LinuxUSBController;
import com.renmetia.cryptotoken.usb.impl.WindowsUSBController;
import com.renmetia.utils.OSUtils;

public class USBControllerFactory {
	
	public static USBController getUSBController() {
		if(OSUtils.isWindows()) {
			return new WindowsUSBController();
		} else if(OSUtils.isLinux()) {
			return new LinuxUSBController();
		} else {
			return new LinuxUSBController();
		}
	}

}
