/*
 * Response whose result is a list typed to the InfoCertificateObj interface, so any implementation
 * can be placed in it; the list reference is kept as given.
 */
package anf.centralizados.core.json.response.impl;

import anf.centralizados.core.json.response.ResponseInfoCertificate;
import anf.centralizados.core.json.response.obj.InfoCertificateObj;

import java.util.List;

public class ResponseInfoCertificateImpl extends ResponseImpl implements ResponseInfoCertificate {

	private List<InfoCertificateObj> result;

	public ResponseInfoCertificateImpl() {
	}

	@Override
	public List<InfoCertificateObj> getResult() {
		return result;
	}

	@Override
	public void setResult(List<InfoCertificateObj> result) {
		this.result = result;
	}
}
