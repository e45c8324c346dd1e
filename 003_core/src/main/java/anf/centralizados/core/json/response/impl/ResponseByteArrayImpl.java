/*
 * Response carrying a byte array result; getter and setter pass the same array reference, so the
 * caller's later changes show here.
 */
package anf.centralizados.core.json.response.impl;

import anf.centralizados.core.json.response.ResponseByteArray;

public class ResponseByteArrayImpl extends ResponseImpl implements ResponseByteArray {

	private byte[] result;

	public ResponseByteArrayImpl() {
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
