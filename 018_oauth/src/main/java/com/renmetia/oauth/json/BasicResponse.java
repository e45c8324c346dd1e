/*
 * Success flag plus error text, starting as false and null when built without arguments and filled
 * through the setters.
 */
package com.renmetia.oauth.json;

public class BasicResponse {

	private boolean success;
	private String error;

	public BasicResponse() {}

	public BasicResponse(boolean success, String error) {
		this.success = success;
		this.error = error;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}
}
