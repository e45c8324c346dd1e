/*
 * String counterpart of the certificate-list response: a LinkedList of strings held by reference,
 * with ResponseImpl supplying the success flag and error id.
 */
package anf.centralizados.core.json.response.impl;

import anf.centralizados.core.json.response.ResponseGetCertificatesTmp;

import java.util.LinkedList;

public class ResponseGetCertificatesTmpImpl extends ResponseImpl implements ResponseGetCertificatesTmp {

	private LinkedList<String> result;

	public ResponseGetCertificatesTmpImpl() {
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
