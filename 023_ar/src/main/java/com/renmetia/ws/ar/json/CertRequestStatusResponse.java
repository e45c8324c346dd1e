/*
 * Response of the status lookup: the request's status, the certificate request echoed back, the
 * request date and an error text, on top of BasicResponse.
 */
package com.renmetia.ws.ar.json;

import com.renmetia.oauth.json.BasicResponse;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class CertRequestStatusResponse extends BasicResponse {

	private CertRequestStatus status;
	private DataCertRequest certRequest;
	private Date requestDate;
	private String requestError;
	
	public CertRequestStatus getStatus() {
		return status;
	}

	public void setStatus(CertRequestStatus status) {
		this.status = status;
	}

	public DataCertRequest getCertRequest() {
		return certRequest;
	}

	public void setCertRequest(DataCertRequest certRequest) {
		this.certRequest = certRequest;
	}

	public Date getRequestDate() {
		return requestDate;
	}

	/**
	 * Null clears the date. Otherwise a new Date holding the same millisecond instant is stored
	 * through a Calendar, so later changes to the caller's Date object do not reach this field.
	 */
	public void setRequestDate(Date requestDate) {
		if (requestDate == null) {
			this.requestDate = null;
			return;
		}
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(requestDate.getTime());
		this.requestDate = cal.getTime();
	}

	public String getRequestError() {
		return requestError;
	}

	public void setRequestError(String requestError) {
		this.requestError = requestError;
	}

}
