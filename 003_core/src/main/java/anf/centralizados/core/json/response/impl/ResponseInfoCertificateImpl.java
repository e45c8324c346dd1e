package anf.centralizados.core.json.response.impl;

import anf.centralizados.core.json.response.ResponseInfoCertificate;
import anf.centralizados.core.json.response.obj.InfoCertificateObj;

import java.util.List;

public class ResponseInfoCertificateImpl implements ResponseInfoCertificate {

	private boolean success;
	private String errorId;
	private List<InfoCertificateObj> result;

	public ResponseInfoCertificateImpl() {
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
	public List<InfoCertificateObj> getResult() {
		return result;
	}

	@Override
	public void setResult(List<InfoCertificateObj> result) {
		this.result = result;
	}
}
