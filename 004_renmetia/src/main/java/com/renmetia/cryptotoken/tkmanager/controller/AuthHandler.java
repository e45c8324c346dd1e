package com.renmetia.cryptotoken.tkmanager.controller;

/** Interface for an object
 * storing authentication related
 * data
 *
 */
public interface AuthHandler {
	/**
	 * Identifies the token a login targets: by slot, alias, serial number or drive letter.
	 */
	long getSlot();
	String getAlias();
	String getSerial();
	char getLetter();
}
