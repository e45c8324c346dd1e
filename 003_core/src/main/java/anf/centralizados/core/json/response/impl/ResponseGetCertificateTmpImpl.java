package anf.centralizados.core.json.response.impl;

import anf.centralizados.core.json.response.ResponseGetCertificateTmp;

public class ResponseGetCertificateTmpImpl implements ResponseGetCertificateTmp {

	private boolean success;
	private String errorId;
	private String result;

	public ResponseGetCertificateTmpImpl() {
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
	public String getResult() {
		return result;
	}

	@Override
	public void setResult(String result) {
		this.result = result;
	}
}
