/*
 * Mutable holder of a request's PSD2 data, filled through setters: the competent authority's id
 * and name, the authorisation number, a country code and the roles.
 */
package com.renmetia.ws.ar.xml.service.params;

import java.util.List;

/**
 * Datos PSD2 de la solicitud: autoridad nacional competente, autorización y roles.
 */
public class PSD2Params {

	private String idNCA;
	private String nameNCA;
	private String authNumber;
	private String countryCode;
	/**
	 * The list is kept and returned exactly as passed in, without copying, so a caller's later
	 * changes to it show here.
	 */
	private List<String> roles;

	public String getIdNCA() {
		return idNCA;
	}

	public void setIdNCA(String idNCA) {
		this.idNCA = idNCA;
	}

	public String getNameNCA() {
		return nameNCA;
	}

	public void setNameNCA(String nameNCA) {
		this.nameNCA = nameNCA;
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

	public List<String> getRoles() {
		return roles;
	}

	public void setRoles(List<String> roles) {
		this.roles = roles;
	}
}
