package anf.centralizados.core.json.response.impl;

import anf.centralizados.core.json.response.ResponseGetPfx;

public class ResponseGetPfxImpl implements ResponseGetPfx {

	private boolean success;
	private String errorId;
	private byte[] result;

	public ResponseGetPfxImpl() {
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
	public byte[] getResult() {
		return result;
	}

	@Override
	public void setResult(byte[] result) {
		this.result = result;
	}
}
