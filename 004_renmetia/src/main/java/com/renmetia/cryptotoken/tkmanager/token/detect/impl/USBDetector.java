/*
 * Builds a File for the mount point of each USB unit reported by the platform USB controller. The
 * per-root USB check delegates to the Windows controller.
 */
package com.renmetia.cryptotoken.tkmanager.token.detect.impl;

import com.renmetia.cryptotoken.usb.USB;
import com.renmetia.cryptotoken.usb.USBControllerFactory;
import com.renmetia.cryptotoken.usb.impl.WindowsUSBController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lista las unidades extraibles conectadas.
 */
public class USBDetector {

	private USBDetector() {
	}

	public static boolean isUSB(File root) {
		return WindowsUSBController.isUSB(root);
	}

	/**
	 * The order follows the controller's list, and TokenDetectorImpl compares these lists with
	 * equals, so a change of order counts as a change.
	 */
	public static List<File> getRemovableDevices() {
		List<File> devices = new ArrayList<>();
		for (USB usb : USBControllerFactory.getUSBController().getUSBUnits()) {
			devices.add(new File(usb.getMountPoint()));
		}
		return devices;
	}
}
