/*
 * Mutable holder behind ResponseGetCountChangePassPin that pairs a total count and a last change
 * date with a list of per-alias InfoChangePinObj entries, plus success and errorId. The full
 * constructor sets all five fields, and the setters replace them one at a time. Nothing here
 * computes or checks them.
 */
package anf.centralizados.core.json.response.impl;

import anf.centralizados.core.json.response.ResponseGetCountChangePassPin;
import anf.centralizados.core.json.response.obj.InfoChangePinObj;

import java.util.List;

public class ResponseGetCountChangePassPinImpl implements ResponseGetCountChangePassPin {

	private boolean success;
	private String errorId;
	/**
	 * The total is held as given; no code here sums the count values in countChanges to produce
	 * it.
	 */
	private int countPassChanges;
	/**
	 * The date is kept as a string, so its format is whatever the producer wrote.
	 */
	private String lastDateChange;
	/**
	 * The list reference is stored as passed, not copied, and null stays null.
	 */
	private List<InfoChangePinObj> countChanges;

	public ResponseGetCountChangePassPinImpl() {
	}

	/**
	 * @param success
	 * @param errorId
	 * @param countPassChanges
	 * @param lastDateChange
	 * @param countChanges
	 */
	public ResponseGetCountChangePassPinImpl(boolean success, String errorId, int countPassChanges,
			String lastDateChange, List<InfoChangePinObj> countChanges) {
		super();
		this.success = success;
		this.errorId = errorId;
		this.countPassChanges = countPassChanges;
		this.lastDateChange = lastDateChange;
		this.countChanges = countChanges;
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

	@Override
	public String getLastDateChange() {
		return lastDateChange;
	}

	@Override
	public void setLastDateChange(String lastDateChange) {
		this.lastDateChange = lastDateChange;
	}

	@Override
	public int getCountPassChanges() {
		return countPassChanges;
	}

	@Override
	public void setCountPassChanges(int countPassChanges) {
		this.countPassChanges = countPassChanges;
	}

	@Override
	public List<InfoChangePinObj> getCountChanges() {
		return countChanges;
	}

	@Override
	public void setCountChanges(List<InfoChangePinObj> countChanges) {
		this.countChanges = countChanges;
	}

}
