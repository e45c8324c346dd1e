/*
 * Response whose result is a LinkedList of X509Certificate objects, so element order is kept and
 * deque operations are available; the list is stored and returned as the same object, not copied.
 */
package anf.centralizados.core.json.response.impl;

import anf.centralizados.core.json.response.ResponseGetCertificates;

import java.security.cert.X509Certificate;
import java.util.LinkedList;

public class ResponseGetCertificatesImpl extends ResponseImpl implements ResponseGetCertificates {

	private LinkedList<X509Certificate> result;

	public ResponseGetCertificatesImpl() {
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
