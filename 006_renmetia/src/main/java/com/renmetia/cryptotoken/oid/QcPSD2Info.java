/*
 * Mutable holder for PSD2 data: a roles map plus the NCA name and id, an authorisation number and
 * a country code. All are set through the constructor or setters with no checks.
 */
package com.renmetia.cryptotoken.oid;

import java.util.Map;
import java.util.TreeMap;

public class QcPSD2Info {
	
	/**
	 * The no-argument constructor leaves an empty TreeMap sorted by key. The full constructor and
	 * setRolesMap store the caller's map itself, and getRolesMap returns that same instance, so
	 * changes through either reference are shared.
	 */
	private Map<String, String> rolesMap = new TreeMap<String, String>();
	private String nameNCA;
	private String idNCA;
	private String authNumber;
	private String countryCode;

	public QcPSD2Info() {
		super();
	}

	public QcPSD2Info(Map<String, String> rolesMap, String nameNCA, String idNCA, String authNumber,
			String countryCode) {
		super();
		this.rolesMap = rolesMap;
		this.nameNCA = nameNCA;
		this.idNCA = idNCA;
		this.authNumber = authNumber;
		this.countryCode = countryCode;
	}

	public Map<String, String> getRolesMap() {
		return rolesMap;
	}

	public void setRolesMap(Map<String, String> rolesMap) {
		this.rolesMap = rolesMap;
	}

	public String getNameNCA() {
		return nameNCA;
	}

	public void setNameNCA(String nameNCA) {
		this.nameNCA = nameNCA;
	}

	public String getIdNCA() {
		return idNCA;
	}

	public void setIdNCA(String idNCA) {
		this.idNCA = idNCA;
	}

	public String getAuthNumber() {
		return authNumber;
	}

	public void setAuthNumber(String authNumber) {
		this.authNumber = authNumber;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}
	
	
	

}
