/*
 * Asks for counter information about the device holding one certificate, always under the command
 * "getCounterInfo".
 */
package com.renmetia.cryptotoken.json;

import com.renmetia.cryptotoken.device.CertificateInfo;

public class GetCounterInfoRequest extends ANFCTServerRequest{

	private CertificateInfo certificateInfo;
	
	public GetCounterInfoRequest()  {
		super("getCounterInfo");
	}
	
	public GetCounterInfoRequest(CertificateInfo certificateInfo) {
		// Chaining to this() sets the command first, then the certificate is stored.
		this();
		this.certificateInfo=certificateInfo;
	}

	public CertificateInfo getCertificateInfo() {
		return certificateInfo;
	}
	
	
}
