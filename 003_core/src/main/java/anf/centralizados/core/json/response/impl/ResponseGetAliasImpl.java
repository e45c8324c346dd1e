package anf.centralizados.core.json.response.impl;

import anf.centralizados.core.json.response.ResponseGetAlias;

import java.util.List;

public class ResponseGetAliasImpl implements ResponseGetAlias {

	private boolean success;
	private String errorId;
	private List<String> result;

	public ResponseGetAliasImpl() {
	}

	public ResponseGetAliasImpl(List<String> result, boolean success, String errorId) {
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
	public List<String> getResult() {
		return result;
	}

	@Override
	public void setResult(List<String> result) {
		this.result = result;
	}
}
