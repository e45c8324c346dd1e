package anf.centralizados.core.json.response.impl;

import anf.centralizados.core.json.response.ResponseCreateVerificationCode;

public class ResponseCreateVerificationCodeImpl implements ResponseCreateVerificationCode {

	private boolean success;
	private String errorId;
	private String way;

	public ResponseCreateVerificationCodeImpl() {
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
	public String getWay() {
		return way;
	}

	@Override
	public void setWay(String way) {
		this.way = way;
	}
}
