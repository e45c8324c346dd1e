/*
 * Carries the inputs for a cryptographic operation on a token: a certificate, the data, an
 * algorithm name and an optional PIN, with the command passed up to the base request.
 */
package com.renmetia.cryptotoken.json;

import com.renmetia.cryptotoken.device.CertificateInfo;

public class CryptoRequest extends ANFCTServerRequest{
	private CertificateInfo info;

	private String data;

	private String algorithm;
	
	private String pin;

	public CryptoRequest() {
	}
	
	public CryptoRequest(String command) {
		super(command);
	}


	public CryptoRequest(String command, CertificateInfo info, String data, String algorithm) {
		super(command);
		this.info=info;
		this.data=data;
		this.algorithm=algorithm;
	}
	

	/**
	 * No constructor takes the PIN, so it stays null until this is called.
	 */
	public void setPin(String pin) {
		this.pin=pin;
	}
	public String getPin() {
		return pin;
	}


	public CertificateInfo getInfo() {
		return info;
	}

	
	public String getData() {
		return data;
	}

	
	public String getAlgorithm() {
		return algorithm;
	}

}
