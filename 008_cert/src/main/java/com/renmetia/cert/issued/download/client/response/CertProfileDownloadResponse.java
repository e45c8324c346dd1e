/*
 * Response of the issued-certificate download, holding the certificate as a PKCS#7 string with its
 * issue date and serial number. All three are strings.
 */
package com.renmetia.cert.issued.download.client.response;

import com.renmetia.oauth.json.BasicResponse;

public class CertProfileDownloadResponse extends BasicResponse {

	private String pkcs7;
	private String issueDate;
	private String serialNumber;


	public CertProfileDownloadResponse(String pkcs7, String issueDate, String serialNumber) {

		this.pkcs7 = pkcs7;
		this.issueDate = issueDate;
		this.serialNumber = serialNumber;
	}
	
	/**
	 * Leaves all three fields null; the class has no setters for them.
	 */
	public CertProfileDownloadResponse(){
		
	}

	public String getPkcs7() {
		return pkcs7;
	}

	public String getIssueDate() {
		return issueDate;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

}
