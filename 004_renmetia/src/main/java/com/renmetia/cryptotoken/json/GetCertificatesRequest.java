/*
 * Asks for the certificate list under the fixed command "getCertificates", naming manager types to
 * leave out.
 */
package com.renmetia.cryptotoken.json;

import com.renmetia.cryptotoken.tkmanager.ManagerType;

public class GetCertificatesRequest extends ANFCTServerRequest {
	
	ManagerType[] ignored;
	
	public GetCertificatesRequest() {
		super("getCertificates");
		// With this constructor getIgnored returns an empty array rather than null.
		ignored=new ManagerType[0];
	}
	
	public GetCertificatesRequest(ManagerType[] ignored) {
		super("getCertificates");
		this.ignored=ignored;
	}

	
	public ManagerType[] getIgnored() {
		return ignored;
	}
	
	
}
