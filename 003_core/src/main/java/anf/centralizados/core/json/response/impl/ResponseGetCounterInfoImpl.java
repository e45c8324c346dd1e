/*
 * Mutable holder behind ResponseGetCounterInfo with PIN and PUK counters, a pinEnc string, and
 * success and errorId. Each field is set by the full constructor or by its own setter.
 */
package anf.centralizados.core.json.response.impl;

import anf.centralizados.core.json.response.ResponseGetCounterInfo;

public class ResponseGetCounterInfoImpl implements ResponseGetCounterInfo {

	/**
	 * A plain int, so an unset counter reads 0.
	 */
	private int pinCounter;
	private int pukCounter;
	private String pinEnc;
	private boolean success;
	private String errorId;

	public ResponseGetCounterInfoImpl() {
	}

	/**
	 * @param pinCounter
	 * @param pukCounter
	 * @param pinEnc
	 * @param success
	 * @param errorId
	 */
	public ResponseGetCounterInfoImpl(int pinCounter, int pukCounter, String pinEnc, boolean success, String errorId) {
		// Arguments arrive as two ints, then pinEnc, success and errorId, unlike sibling responses
		// that start with success. Swapping the two int arguments still compiles.
		super();
		this.pinCounter = pinCounter;
		this.pukCounter = pukCounter;
		this.pinEnc = pinEnc;
		this.success = success;
		this.errorId = errorId;
	}

	public int getPinCounter() {
		return pinCounter;
	}

	public void setPinCounter(int pinCounter) {
		this.pinCounter = pinCounter;
	}

	public int getPukCounter() {
		return pukCounter;
	}

	public void setPukCounter(int pukCounter) {
		this.pukCounter = pukCounter;
	}

	public String getPinEnc() {
		return pinEnc;
	}

	public void setPinEnc(String pinEnc) {
		this.pinEnc = pinEnc;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getErrorId() {
		return errorId;
	}

	public void setErrorId(String errorId) {
		this.errorId = errorId;
	}

}
