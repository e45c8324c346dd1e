/*
 * Holds certificate details that Client turns into query parameters for the authorization check;
 * the serial is also the body of the Send2FARequest. The dates are formatted by normalizeDate, and
 * the type certificate is read through toString, so it must be set.
 */
package com.renmetia.ws.credential.client.model;

import com.renmetia.ws.credential.client.enums.TypeCertificate;

import java.util.Date;

public class CertificateInfo {

	private Date dateIssue;
	private Date dateExpiry;
	private String fullName;
	private String username;
	private String serialCert;
	private TypeCertificate typeCertificate;
	private String email;

	public CertificateInfo(){}

	/**
	 * The arguments start with serialCert, not in field order.
	 */
	public CertificateInfo(String serialCert, Date dateIssue, Date dateExpiry, String fullName, String username, TypeCertificate typeCertificate, String email){
		this.serialCert = serialCert;
		this.dateIssue = dateIssue;
		this.dateExpiry = dateExpiry;
		this.fullName = fullName;
		this.username = username;
		this.typeCertificate = typeCertificate;
		this.email = email;
	}

	public Date getDateIssue() {
		return dateIssue;
	}

	public Date getDateExpiry() {
		return dateExpiry;
	}

	public String getFullName() {
		return fullName;
	}

	public String getUsername() {
		return username;
	}

	public TypeCertificate getTypeCertificate() {
		return typeCertificate;
	}

	public String getEmail() {
		return email;
	}

	public String getSerialCert() {
		return serialCert;
	}
}
