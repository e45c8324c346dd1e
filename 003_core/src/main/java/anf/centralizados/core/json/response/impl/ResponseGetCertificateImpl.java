/*
 * Response carrying a single X509Certificate result, null until setResult is called, alongside
 * ResponseImpl's success flag and error id.
 */
package anf.centralizados.core.json.response.impl;

import anf.centralizados.core.json.response.ResponseGetCertificate;

import java.security.cert.X509Certificate;

public class ResponseGetCertificateImpl extends ResponseImpl implements ResponseGetCertificate {

	private X509Certificate result;

	public ResponseGetCertificateImpl() {
	}

	@Override
	public X509Certificate getResult() {
		return result;
	}

	@Override
	public void setResult(X509Certificate result) {
		this.result = result;
	}
}
