/*
 * Holds one token's PIN and PUK attempt counters, their maximums, a serial and an encoded PIN
 * string, and renders an alias's record as one text line. The four-argument constructor starts
 * both counters at zero, and the six-argument constructor takes given counter values. After
 * construction only the two counters can change, through their setters.
 */
package com.renmetia.cryptotoken.tkmanager;

import com.renmetia.cryptotoken.api.tkmanager.AuthInfo;

import java.io.Serializable;

import org.bouncycastle.util.encoders.Hex;

public class AuthInfoImpl implements AuthInfo, Serializable {

	private static final long serialVersionUID = 1L;
	private int pinCounter;
	private int pukCounter;
	private int maxPIN;
	private int maxPUK;
	private String serial;
	private String pinEnc;

	/**
	 * Leaves every int at zero and both strings null.
	 */
	public AuthInfoImpl() {

	}

	public AuthInfoImpl(String serialnumber, String pinEnc, int maxPIN, int maxPUK) {
		this.pukCounter = 0;
		this.pinCounter = 0;
		this.serial = serialnumber;
		this.pinEnc = pinEnc;
		this.maxPIN = maxPIN;
		this.maxPUK = maxPUK;
	}

	public AuthInfoImpl(int lockedPIN, int lockedPUK, String serialnumber, String pinEnc, int maxPIN, int maxPUK) {
		this.pinCounter = lockedPIN;
		this.pukCounter = lockedPUK;
		this.serial = serialnumber;
		this.pinEnc = pinEnc;
		this.maxPIN = maxPIN;
		this.maxPUK = maxPUK;
	}

	@Override
	public String toString() {
		return pinCounter + " " + pukCounter + " " + serial + " " + pinEnc;
	}

	@Override
	public int getPinCounter() {
		return pinCounter;
	}

	public String getPinEnc() {
		return pinEnc;
	}

	@Override
	public int getPukCounter() {
		return pukCounter;
	}

	@Override
	public int getMaxPIN() {
		return maxPIN;
	}

	@Override
	public int getMaxPUK() {
		return maxPUK;
	}

	public String getSerial() {
		return serial;
	}

	public void setPinCounter(int pinCounter) {
		this.pinCounter = pinCounter;
	}

	public void setPukCounter(int pukCounter) {
		this.pukCounter = pukCounter;
	}

	/**
	 * Joins fields with spaces: the alias bytes in the platform default charset as lowercase hex,
	 * then the PIN counter, then the PUK counter. The serial and the encoded PIN follow only when
	 * non-null, and the line ends in a newline. For example, alias "ab" with counters 1 and 0 and
	 * both strings null gives "6162 1 0\n".
	 */
	public String getLine(String alias) {
		String line = "";
		line += new String(Hex.encode(alias.getBytes())) + " ";
		line += getPinCounter() + " ";
		line += getPukCounter();
		if (getSerial() != null) {
			line += " " + getSerial();
		}
		if (getPinEnc() != null) {
			line += " " + getPinEnc();
		}
		line += "\n";
		return line;
	}
}
