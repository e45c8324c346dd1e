/*
 * Response whose extra field is a status string, kept exactly as set, beside ResponseImpl's
 * success flag and error id.
 */
package anf.centralizados.core.json.response.impl;

import anf.centralizados.core.json.response.ResponseGetSigStatus;

public class ResponseGetSigStatusImpl extends ResponseImpl implements ResponseGetSigStatus {

	private String status;

	public ResponseGetSigStatusImpl() {
	}

	@Override
	public String getStatus() {
		return status;
	}

	@Override
	public void setStatus(String status) {
		this.status = status;
	}
}
