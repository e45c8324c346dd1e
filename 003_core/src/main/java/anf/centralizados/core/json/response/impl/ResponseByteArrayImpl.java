package anf.centralizados.core.json.response.impl;

import anf.centralizados.core.json.response.ResponseByteArray;

public class ResponseByteArrayImpl implements ResponseByteArray {

	private boolean success;
	private String errorId;
	private byte[] result;

	public ResponseByteArrayImpl() {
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
