/*
 * Read-write contract for general certificate subject fields plus an integer key size.
 * AttributeFactory.certAttributes fills serial number, organization, department, city, state,
 * country and key size, so common name, organization id and email are left to the setters.
 */
package com.renmetia.cert.profile.attributes;

public interface CertAttributes {
	String getSerialNumber();
	void setSerialNumber(String serialNumber);
	String getCommonName();
	void setCommonName(String commonName);
	String getOrganization();
	void setOrganization(String orgName);
	String getOrgId();
	void setOrgId(String orgId);
	String getCity();
	void setCity(String city);
	String getState();
	void setState(String state);
	String getCountry();
	void setCountry(String country);
	int getKeySize();
	void setKeySize(int keySize);
	String getDepartment();
	void setDepartment(String department);
	String getEmail();
	void setEmail(String mailAddress);
	
}
