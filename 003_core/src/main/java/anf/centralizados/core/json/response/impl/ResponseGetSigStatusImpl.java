package anf.centralizados.core.json.response.impl;

import anf.centralizados.core.json.response.ResponseGetSigStatus;

public class ResponseGetSigStatusImpl implements ResponseGetSigStatus {

	private boolean success;
	private String errorId;
	private String status;

	public ResponseGetSigStatusImpl() {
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
	public String getStatus() {
		return status;
	}

	@Override
	public void setStatus(String status) {
		this.status = status;
	}
}
