/*
 * Bundles a certificate with a new PIN and a PUK for resetting the user PIN; both constructors use
 * the command "unlockPIN", the same string UnlockPINRequest sets.
 */
package com.renmetia.cryptotoken.json;

import com.renmetia.cryptotoken.device.CertificateInfo;

/**
 * Request for initilizating the PIN for the user.
 *
 */
public class InitUserPINRequest extends ANFCTServerRequest{
	
	private CertificateInfo certificateInfo;
	
	private String pin;

	private String puk;
	
	public InitUserPINRequest() {
		super("unlockPIN");
	}
	
	public InitUserPINRequest(CertificateInfo certificateInfo, String pin, String puk) {
		// this() sets the command before the three fields are filled.
		this();
		this.certificateInfo=certificateInfo;
		this.pin=pin;
		this.puk=puk;
	}

	public String getPin() {
		return pin;
	}

	public String getPuk() {
		return puk;
	}

	public CertificateInfo getCertificateInfo() {
		return certificateInfo;
	}
	

}
