/*
 * Response holding one InfoCertificateObjImpl as its result, null until setResult is called;
 * ResponseInfoCertificateImpl holds a list of them instead.
 */
package anf.centralizados.core.json.response.impl;

import anf.centralizados.core.json.response.ResponseInfoCert;
import anf.centralizados.core.json.response.obj.impl.InfoCertificateObjImpl;

public class ResponseInfoCertImpl extends ResponseImpl implements ResponseInfoCert {

	private InfoCertificateObjImpl result;

	public ResponseInfoCertImpl() {
	}

	@Override
	public InfoCertificateObjImpl getResult() {
		return result;
	}

	@Override
	public void setResult(InfoCertificateObjImpl result) {
		this.result = result;
	}
}
