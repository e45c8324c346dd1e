/*
 * JSON body for certificate validation: the certificate as Base64 of its encoded form, plus the
 * x509 and cablint flags. Both flags are false by default.
 */
package com.renmetia.cert.validation.client.request;

import com.renmetia.oauth.json.BasicRequest;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Base64;

public class CertValidationRequest extends BasicRequest{

	private String cert;
	
	private boolean x509=false;
	
	private boolean cablint=false;
	
	public CertValidationRequest() {}
	
	public CertValidationRequest(X509Certificate cert, boolean x509,boolean cablint) throws CertificateEncodingException {
		// The certificate is stored as Base64 text. If getEncoded fails, its
		// CertificateEncodingException propagates out of this constructor.
		this.cert= Base64.getEncoder().encodeToString(cert.getEncoded());
		this.x509=x509;
		this.cablint=cablint;
	}
	
	public String getCert() {
		return cert;
	}
	
	public boolean isX509() {
		return x509;
	}
	
	public boolean isCablint() {
		return cablint;
	}
}
