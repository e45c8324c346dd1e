/*
 * Contract for reading and writing just a subject's common name and department.
 */
package com.renmetia.cert.profile.attributes;

public interface BasicCertAttributes {
	String getCommonName();
	void setCommonName(String commonName);
	String getDepartment();
	void setDepartment(String department);
}
