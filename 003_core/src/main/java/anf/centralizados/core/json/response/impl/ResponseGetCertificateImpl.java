package anf.centralizados.core.json.response.impl;

import anf.centralizados.core.json.response.ResponseGetCertificate;

import java.security.cert.X509Certificate;

public class ResponseGetCertificateImpl implements ResponseGetCertificate {

	private boolean success;
	private String errorId;
	private X509Certificate result;

	public ResponseGetCertificateImpl() {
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
	public X509Certificate getResult() {
		return result;
	}

	@Override
	public void setResult(X509Certificate result) {
		this.result = result;
	}
}
