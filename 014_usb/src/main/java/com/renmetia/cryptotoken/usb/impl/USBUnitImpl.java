/*
 * Holds one drive's mount path and serial as given by the controllers; getLetter and findMatch
 * look only at the first character of the mount path.
 */
package com.renmetia.cryptotoken.usb.impl;

import com.renmetia.cryptotoken.log.Logger;
import com.renmetia.cryptotoken.usb.USB;

import java.io.Serializable;

public class USBUnitImpl implements USB, Serializable {
	
	private static final Logger log = Logger.getLogger(USBUnitImpl.class);

	private static final long serialVersionUID = 1L;
	
	String uuid;
	
	String mountPoint;

	/**
	 * Leaves both fields null, so getLetter and findMatch throw NullPointerException until they
	 * are set.
	 */
	public USBUnitImpl(){

	}

	public USBUnitImpl(String mountPoint, String uuid) {
		this.mountPoint = mountPoint;
		this.uuid = uuid;
		if(uuid == null) {
			System.out.println();
		}
	}

	@Override
	public String getMountPoint() {
		return mountPoint;
	}

	@Override
	public char getLetter() {
		// On Windows a root like E:\ gives 'E'; Linux mount paths give '/'.
		return mountPoint.charAt(0);
	}

	@Override
	public String getUUID() {
		return uuid;
	}

	@Override
	public boolean findMatch(char[] letters) {
		char l = getLetter();
		// Exact, case-sensitive comparison; an empty array yields false.
		for(int i=0; i<letters.length; i++) {
			if(letters[i] == l) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String toString() {
		return mountPoint+" "+uuid;
	}

}
