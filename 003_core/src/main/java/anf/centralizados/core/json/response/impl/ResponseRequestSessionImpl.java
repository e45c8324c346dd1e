/*
 * Response whose result is a single string. The three-argument constructor fills result, success
 * and errorId at once, writing the inherited two through setters because their fields are private.
 */
package anf.centralizados.core.json.response.impl;

import anf.centralizados.core.json.response.ResponseRequestSession;

public class ResponseRequestSessionImpl extends ResponseImpl implements ResponseRequestSession {

	private String result;

	public ResponseRequestSessionImpl() {
	}

	public ResponseRequestSessionImpl(String result, boolean success, String errorId) {
		this.result = result;
		setSuccess(success);
		setErrorId(errorId);
	}

	@Override
	public String getResult() {
		return result;
	}

	@Override
	public void setResult(String result) {
		this.result = result;
	}
}
