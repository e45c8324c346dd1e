/*
 * Response holding three strings, userId, result and alias, each set and read on its own, with
 * none derived from another. On a new object these three and ResponseImpl's error id are null and
 * its success flag is false.
 */
package anf.centralizados.core.json.response.impl;

import anf.centralizados.core.json.response.ResponseRequestSessionCertificate;

public class ResponseRequestSessionCertificateImpl extends ResponseImpl implements ResponseRequestSessionCertificate {

	private String userId;
	private String result;
	private String alias;

	public ResponseRequestSessionCertificateImpl() {
	}

	@Override
	public String getUserId() {
		return userId;
	}

	@Override
	public void setUserId(String userId) {
		this.userId = userId;
	}

	@Override
	public String getResult() {
		return result;
	}

	@Override
	public void setResult(String result) {
		this.result = result;
	}

	@Override
	public String getAlias() {
		return alias;
	}

	@Override
	public void setAlias(String alias) {
		this.alias = alias;
	}
}
