/*
 * Response whose result is a list of ResponseSigImpl objects, typed to that concrete class rather
 * than an interface, and stored and returned by reference.
 */
package anf.centralizados.core.json.response.impl;

import anf.centralizados.core.json.response.ResponseGetSigs;
import anf.centralizados.core.json.response.obj.impl.ResponseSigImpl;

import java.util.List;

public class ResponseGetSigsImpl extends ResponseImpl implements ResponseGetSigs {

	private List<ResponseSigImpl> result;

	public ResponseGetSigsImpl() {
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
