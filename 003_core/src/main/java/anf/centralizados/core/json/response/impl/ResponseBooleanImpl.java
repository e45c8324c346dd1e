package anf.centralizados.core.json.response.impl;

import anf.centralizados.core.json.response.ResponseBoolean;

public class ResponseBooleanImpl implements ResponseBoolean {

	private boolean success;
	private String errorId;
	private boolean result;

	public ResponseBooleanImpl() {
	}

	public ResponseBooleanImpl(boolean result, boolean success, String errorId) {
		this.result = result;
		this.success = success;
		this.errorId = errorId;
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
	public boolean isResult() {
		return result;
	}

	@Override
	public void setResult(boolean result) {
		this.result = result;
	}
}
