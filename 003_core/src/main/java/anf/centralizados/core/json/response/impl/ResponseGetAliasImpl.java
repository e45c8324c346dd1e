/*
 * Response whose result is a list of strings. The full constructor keeps the list reference as
 * given and sets success and errorId through the inherited setters; the no-argument one leaves the
 * list null.
 */
package anf.centralizados.core.json.response.impl;

import anf.centralizados.core.json.response.ResponseGetAlias;

import java.util.List;

public class ResponseGetAliasImpl extends ResponseImpl implements ResponseGetAlias {

	private List<String> result;

	public ResponseGetAliasImpl() {
	}

	public ResponseGetAliasImpl(List<String> result, boolean success, String errorId) {
		this.result = result;
		setSuccess(success);
		setErrorId(errorId);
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
