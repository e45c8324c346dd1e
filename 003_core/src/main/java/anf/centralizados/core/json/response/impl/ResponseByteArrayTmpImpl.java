/*
 * Variant of the byte-array response whose result is held as a String, beside ResponseImpl's
 * success flag and error id.
 */
package anf.centralizados.core.json.response.impl;

import anf.centralizados.core.json.response.ResponseByteArrayTmp;

public class ResponseByteArrayTmpImpl extends ResponseImpl implements ResponseByteArrayTmp {

	private String result;

	public ResponseByteArrayTmpImpl() {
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
