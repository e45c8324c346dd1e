/*
 * Mutable holder behind ResponseActivationResult that reports an activation outcome: a result
 * flag, the certsActivated and certsToActivate counts, CertRequestInfoObj entries, an XML string,
 * integrity flags and log lines. It also carries success and errorId. Callers fill it through the
 * full constructor or the setters and read it back through the getters. No method checks or
 * derives any value.
 */
package anf.centralizados.core.json.response.impl;

import anf.centralizados.core.json.response.ResponseActivationResult;
import anf.centralizados.core.json.response.obj.CertRequestInfoObj;

import java.util.List;

public class ResponseActivationResultImpl  implements ResponseActivationResult{

	/**
	 * Stays false unless setSuccess is called, because neither constructor assigns it.
	 */
	private boolean success;
	/**
	 * Stays null unless setErrorId is called.
	 */
	private String errorId;
	private boolean result;
	/**
	 * Only set through the full constructor, since there is no setter. The list reference is kept
	 * as given, so later changes the caller makes to that list show through getLogs.
	 */
	private List<String> logs;
	private int certsActivated;
	private int certsToActivate;
	private List<CertRequestInfoObj> certReqInfos;
	private String xml;
	/**
	 * The list reference is stored as passed, and no check ties its size to certReqInfos or to the
	 * certificate counts.
	 */
	private List<Boolean> integrity;

	public ResponseActivationResultImpl() {
	}

	/**
	 * @param result
	 * @param logs
	 * @param certsActivated
	 * @param certsToActivate
	 * @param certReqInfos
	 * @param xml
	 * @param integrity
	 */
	public ResponseActivationResultImpl(boolean result, List<String> logs, int certsActivated, int certsToActivate,
			List<CertRequestInfoObj> certReqInfos, String xml, List<Boolean> integrity) {
		super();
		this.result = result;
		this.logs = logs;
		this.certsActivated = certsActivated;
		this.certsToActivate = certsToActivate;
		this.certReqInfos = certReqInfos;
		this.xml = xml;
		this.integrity = integrity;
	}

	/**
	 * @return the success
	 */
	public boolean isSuccess() {
		return success;
	}

	/**
	 * @param success the success to set
	 */
	public void setSuccess(boolean success) {
		this.success = success;
	}

	/**
	 * @return the errorId
	 */
	public String getErrorId() {
		return errorId;
	}

	/**
	 * @param errorId the errorId to set
	 */
	public void setErrorId(String errorId) {
		this.errorId = errorId;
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
	public List<String> getLogs() {
		return logs;
	}

	@Override
	public int getCertsActivated() {
		return certsActivated;
	}

	@Override
	public void setCertsActivated(int certsActivated) {
		this.certsActivated = certsActivated;
	}

	@Override
	public int getCertsToActivate() {
		return certsToActivate;
	}

	@Override
	public void setCertsToActivate(int certsToActivate) {
		this.certsToActivate = certsToActivate;
	}

	@Override
	public List<CertRequestInfoObj> getCertReqInfos() {
		return certReqInfos;
	}

	@Override
	public void setCertReqInfos(List<CertRequestInfoObj> certReqInfos) {
		this.certReqInfos = certReqInfos;
	}

	@Override
	public String getXml() {
		return xml;
	}

	@Override
	public void setXml(String xml) {
		this.xml = xml;
	}

	@Override
	public List<Boolean> getIntegrity() {
		return integrity;
	}

	@Override
	public void setIntegrity(List<Boolean> integrity) {
		this.integrity = integrity;
	}

}
