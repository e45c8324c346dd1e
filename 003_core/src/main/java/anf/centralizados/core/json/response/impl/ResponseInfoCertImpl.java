package anf.centralizados.core.json.response.impl;

import anf.centralizados.core.json.response.ResponseInfoCert;
import anf.centralizados.core.json.response.obj.impl.InfoCertificateObjImpl;

public class ResponseInfoCertImpl implements ResponseInfoCert {

	private boolean success;
	private String errorId;
	private InfoCertificateObjImpl result;

	public ResponseInfoCertImpl() {
	}

	@Override
	public boolean isSuccess() {
		return success;
	}

	@Override
	public void setSuccess(boolean success) {
		this.success = success;
	}

	@Override
	public String getErrorId() {
		return errorId;
	}

	@Override
	public void setErrorId(String errorId) {
		this.errorId = errorId;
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
