/*
 * Same shape as the single-certificate response, but the result is a String; nothing here converts
 * it to or from a certificate.
 */
package anf.centralizados.core.json.response.impl;

import anf.centralizados.core.json.response.ResponseGetCertificateTmp;

public class ResponseGetCertificateTmpImpl extends ResponseImpl implements ResponseGetCertificateTmp {

	private String result;

	public ResponseGetCertificateTmpImpl() {
	}

	@Override
	public String getResult() {
		return result;
	}

	@Override
	public void setResult(String result) {
		this.result = result;
	}
}
