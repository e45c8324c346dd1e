/*
 * Response holding an X509Certificate array as its result, null until set; the array is stored and
 * returned by reference, so changes made by a caller show in this object.
 */
package anf.centralizados.core.json.response.impl;

import anf.centralizados.core.json.response.ResponseGetCertificateChain;

import java.security.cert.X509Certificate;

public class ResponseGetCertificateChainImpl extends ResponseImpl implements ResponseGetCertificateChain {

	private X509Certificate[] result;

	public ResponseGetCertificateChainImpl() {
	}

	@Override
	public X509Certificate[] getResult() {
		return result;
	}

	@Override
	public void setResult(X509Certificate[] result) {
		this.result = result;
	}
}
