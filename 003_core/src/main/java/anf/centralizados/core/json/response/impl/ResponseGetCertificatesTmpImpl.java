package anf.centralizados.core.json.response.impl;

import anf.centralizados.core.json.response.ResponseGetCertificatesTmp;

import java.util.LinkedList;

public class ResponseGetCertificatesTmpImpl implements ResponseGetCertificatesTmp {

	private boolean success;
	private String errorId;
	private LinkedList<String> result;

	public ResponseGetCertificatesTmpImpl() {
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
	public LinkedList<String> getResult() {
		return result;
	}

	@Override
	public void setResult(LinkedList<String> result) {
		this.result = result;
	}
}
