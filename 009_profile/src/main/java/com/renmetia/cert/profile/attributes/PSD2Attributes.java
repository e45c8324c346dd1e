/*
 * Accessor contract for PSD2 data that also derives two results from it: an organization string
 * from buildOrgField and a Bouncy Castle QCStatement from getQcStatementsPSD2.
 */
package com.renmetia.cert.profile.attributes;

import java.util.List;

import org.bouncycastle.asn1.x509.qualified.QCStatement;

public interface PSD2Attributes {

	String getIdNCA();
	void setIdNCA(String idNCA);
	String getNameNCA();
	void setNameNCA(String nameNCA);
	String getAuthNumber();
	void setAuthNumber(String authNumber);
	String getCountryCode();
	void setCountryCode(String countryCode);
	List<String> getRoles();
	void setRoles(List<String> roles);
	String buildOrgField();
	QCStatement getQcStatementsPSD2();
}
