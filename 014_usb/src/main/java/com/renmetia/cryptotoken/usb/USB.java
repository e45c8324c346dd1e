/*
 * Describes a detected removable drive by mount path, letter and serial identifier.
 */
package com.renmetia.cryptotoken.usb;

public interface USB {
	
	public String getMountPoint();
	
	public char getLetter();

	public String getUUID();

	public boolean findMatch(char[] letters);

}
