/*
 * Counterpart of the certificate-chain response that keeps its result as a String array rather
 * than certificate objects, stored and returned by reference.
 */
package anf.centralizados.core.json.response.impl;

import anf.centralizados.core.json.response.ResponseGetCertificateChainTmp;

public class ResponseGetCertificateChainTmpImpl extends ResponseImpl implements ResponseGetCertificateChainTmp {

	private String[] result;

	public ResponseGetCertificateChainTmpImpl() {
	}

	@Override
	public String[] getResult() {
		return result;
	}

	@Override
	public void setResult(String[] result) {
		this.result = result;
	}
}
