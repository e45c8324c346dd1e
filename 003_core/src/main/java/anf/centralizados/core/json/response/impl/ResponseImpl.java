/*
 * Base of the response classes here: a success flag, false by default, and an error id, null by
 * default. Because both fields are private, subclasses can reach them only through these setters.
 */
package anf.centralizados.core.json.response.impl;

import anf.centralizados.core.json.response.Response;

public class ResponseImpl implements Response {

	private boolean success;
	private String errorId;

	public ResponseImpl() {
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
}
