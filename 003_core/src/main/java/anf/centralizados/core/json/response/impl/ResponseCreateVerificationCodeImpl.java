/*
 * Response whose only extra field is the string way, stored and returned unchanged, next to
 * ResponseImpl's success flag and error id.
 */
package anf.centralizados.core.json.response.impl;

import anf.centralizados.core.json.response.ResponseCreateVerificationCode;

public class ResponseCreateVerificationCodeImpl extends ResponseImpl implements ResponseCreateVerificationCode {

	private String way;

	public ResponseCreateVerificationCodeImpl() {
	}

	@Override
	public String getWay() {
		return way;
	}

	@Override
	public void setWay(String way) {
		this.way = way;
	}
}
