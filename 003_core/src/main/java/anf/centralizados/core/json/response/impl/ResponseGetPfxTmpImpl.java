/*
 * String-typed counterpart of the byte-array pfx response; the result is stored and returned
 * unchanged, null until set.
 */
package anf.centralizados.core.json.response.impl;

import anf.centralizados.core.json.response.ResponseGetPfxTmp;

public class ResponseGetPfxTmpImpl extends ResponseImpl implements ResponseGetPfxTmp {

	private String result;

	public ResponseGetPfxTmpImpl() {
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
