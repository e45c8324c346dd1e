/*
 * Response whose result is a byte array; getResult hands back the stored array itself, so changes
 * made by the caller show in this object.
 */
package anf.centralizados.core.json.response.impl;

import anf.centralizados.core.json.response.ResponseGetPfx;

public class ResponseGetPfxImpl extends ResponseImpl implements ResponseGetPfx {

	private byte[] result;

	public ResponseGetPfxImpl() {
	}

	@Override
	public byte[] getResult() {
		return result;
	}

	@Override
	public void setResult(byte[] result) {
		this.result = result;
	}
}
