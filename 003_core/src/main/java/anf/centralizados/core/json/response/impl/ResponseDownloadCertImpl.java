/*
 * Response with two independent flags, result and changed, plus ResponseImpl's success flag and
 * error id. Both default to false on a new object and change only through their setters.
 */
package anf.centralizados.core.json.response.impl;

import anf.centralizados.core.json.response.ResponseDownloadCert;

public class ResponseDownloadCertImpl extends ResponseImpl implements ResponseDownloadCert {

	private boolean result;
	private boolean changed;

	public ResponseDownloadCertImpl() {
	}

	@Override
	public boolean isResult() {
		return result;
	}

	@Override
	public void setResult(boolean result) {
		this.result = result;
	}

	@Override
	public boolean isChanged() {
		return changed;
	}

	@Override
	public void setChanged(boolean changed) {
		this.changed = changed;
	}
}
