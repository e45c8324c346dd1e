package anf.centralizados.core.json.response.impl;

import anf.centralizados.core.json.response.ResponseGetCertificates;

import java.security.cert.X509Certificate;
import java.util.LinkedList;

public class ResponseGetCertificatesImpl implements ResponseGetCertificates {

	private boolean success;
	private String errorId;
	private LinkedList<X509Certificate> result;

	public ResponseGetCertificatesImpl() {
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
	public LinkedList<X509Certificate> getResult() {
		return result;
	}

	@Override
	public void setResult(LinkedList<X509Certificate> result) {
		this.result = result;
	}
}
