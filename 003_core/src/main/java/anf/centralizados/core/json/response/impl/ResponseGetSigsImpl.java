package anf.centralizados.core.json.response.impl;

import anf.centralizados.core.json.response.ResponseGetSigs;
import anf.centralizados.core.json.response.obj.impl.ResponseSigImpl;

import java.util.List;

public class ResponseGetSigsImpl implements ResponseGetSigs {

	private boolean success;
	private String errorId;
	private List<ResponseSigImpl> result;

	public ResponseGetSigsImpl() {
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
	public List<ResponseSigImpl> getResult() {
		return result;
	}

	@Override
	public void setResult(List<ResponseSigImpl> result) {
		this.result = result;
	}
}
