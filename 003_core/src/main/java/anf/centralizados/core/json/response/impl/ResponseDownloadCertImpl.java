package anf.centralizados.core.json.response.impl;

import anf.centralizados.core.json.response.ResponseDownloadCert;

public class ResponseDownloadCertImpl implements ResponseDownloadCert {

	private boolean success;
	private String errorId;
	private boolean result;
	private boolean changed;

	public ResponseDownloadCertImpl() {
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

	@Override
	public boolean isChanged() {
		return changed;
	}

	@Override
	public void setChanged(boolean changed) {
		this.changed = changed;
	}
}
