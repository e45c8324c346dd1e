/*
 * Lists removable drives on Windows by checking every filesystem root on each call, so results
 * reflect the current state. Roots that the shell describes as removable or USB drives get a
 * serial from SerialUtils. Each becomes a USB entry whose mount point is its root path, such as
 * E:\.
 */
package com.renmetia.cryptotoken.usb.impl;

import com.renmetia.cryptotoken.log.Logger;
import com.renmetia.cryptotoken.usb.USB;
import com.renmetia.cryptotoken.usb.USBController;
import com.renmetia.cryptotoken.usb.USBFactory;
import com.renmetia.utils.SerialUtils;
import com.sun.jna.platform.win32.Kernel32;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.filechooser.FileSystemView;

public class WindowsUSBController implements USBController {
	
	private static final Logger log = Logger.getLogger(WindowsUSBController.class);

	private static final FileSystemView fsv = FileSystemView.getFileSystemView();

	@Override
	public ArrayList<USB> getUSBUnits() {
		ArrayList<USB> usbs = new ArrayList<USB>();
		File[] roots = File.listRoots();
		for(int i=0; i<roots.length; i++) {
			String absolutePath = roots[i].getAbsolutePath();
			if(isUSB(roots[i])) {
				// A root whose serial lookup throws IOException is logged and left out, while the
				// other roots are still listed.
				try {
					String serial = SerialUtils.getSerialNumber(absolutePath);
					if(serial == null) {
						System.out.println();
					}
					usbs.add(USBFactory.newUSB(absolutePath, serial));
				} catch (IOException e) {
					log.error(e);
				}
			}
		}
		return usbs;
	}
	
	public static boolean isUSB(File rootFile) {
		// Matches on the lowercased type description, so any label containing rem or usb counts,
		// and the root must also be a drive.
		String type = fsv.getSystemTypeDescription(rootFile);
		boolean isUSB = fsv.isDrive(rootFile) && (
				type.toLowerCase().contains("rem") || type.toLowerCase().contains("usb")
				);
		return isUSB;
	}
	
	public static boolean isRemovable(String root) {
		// The Java literal produces the \\.\ device prefix before the root name.
		String dev = "\\\\.\\" + root;
		// GetDriveType returns 2 for a removable drive
		if (2 == Kernel32.INSTANCE.GetDriveType(dev)) {
			return true;
		}
		return false;
	}

	

}
