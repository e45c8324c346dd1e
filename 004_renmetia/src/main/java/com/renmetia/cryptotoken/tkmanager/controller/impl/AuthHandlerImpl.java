/*
 * Holds the token identity an authentication step needs (drive letter, PKCS#11 slot, serial and
 * alias). The values are either passed in directly or copied from one of four token manager kinds,
 * and are then read back only through the AuthHandler getters.
 */
package com.renmetia.cryptotoken.tkmanager.controller.impl;

import com.renmetia.cryptotoken.tkmanager.TKManagerCritAcces;
import com.renmetia.cryptotoken.tkmanager.TKManagerPKCS11;
import com.renmetia.cryptotoken.tkmanager.TKManagerSMI;
import com.renmetia.cryptotoken.tkmanager.TKManagerWindows;
import com.renmetia.cryptotoken.tkmanager.controller.AuthHandler;

public class AuthHandlerImpl implements AuthHandler{

	/**
	 * These defaults mark values that were never set: letter 0 and slot -1 stay as they are for
	 * any constructor that does not assign them, such as the no-argument one.
	 */
	char letter = 0;
	long slot = -1;
	String serial = null;
	String alias = null;

	public AuthHandlerImpl() {}

	public AuthHandlerImpl(char letter, long slot, String serial, String alias) throws Exception{
		this.letter = letter;
		this.slot = slot;
		this.serial = serial;
		this.alias = alias;
	}

	/**
	 * The letter is copied only when the manager reports a USB object; otherwise it stays 0.
	 */
	public AuthHandlerImpl(TKManagerPKCS11 anfp11, String alias) {
		serial = anfp11.getSerialNumberToken();
		slot = anfp11.getSlot();
		if(anfp11.getUSB()!=null) {
			letter = anfp11.getUSB().getLetter();
		}
		this.alias = alias;
	}

	public AuthHandlerImpl(TKManagerSMI smi, String alias) {
		serial = smi.getSerialNumberToken();
		this.alias = alias;
		letter = smi.getUSB().getLetter();
	}

	public AuthHandlerImpl(TKManagerCritAcces ps, String alias) {
		serial = ps.getSerialNumberToken();
		this.alias = alias;
		letter = ps.getUSB().getLetter();
	}

	/**
	 * Only serial and alias are set here, so slot stays -1 and letter stays 0.
	 */
	public AuthHandlerImpl(TKManagerWindows ps, String alias) {
		serial = ps.getSerialNumberToken();
		this.alias = alias;
	}

	@Override
	public long getSlot() {
		return slot;
	}

	@Override
	public String getAlias() {
		return alias;
	}

	@Override
	public String getSerial() {
		return serial;
	}

	@Override
	public char getLetter() {
		return letter;
	}
}
