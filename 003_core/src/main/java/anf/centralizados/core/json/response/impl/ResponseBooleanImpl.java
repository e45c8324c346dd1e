/*
 * Boolean result on top of ResponseImpl's success flag and error id; the two are independent, so a
 * response can succeed with result false.
 */
package anf.centralizados.core.json.response.impl;

import anf.centralizados.core.json.response.ResponseBoolean;

public class ResponseBooleanImpl extends ResponseImpl implements ResponseBoolean {

	private boolean result;

	public ResponseBooleanImpl() {
	}

	/**
	 * Inherited values go through the setters because ResponseImpl keeps those fields private.
	 */
	public ResponseBooleanImpl(boolean result, boolean success, String errorId) {
		this.result = result;
		setSuccess(success);
		setErrorId(errorId);
	}

	@Override
	public boolean isResult() {
		return result;
	}

	@Override
	public void setResult(boolean result) {
		this.result = result;
	}
}
