/*
 * Mutable holder of subject attributes and a key size behind CertAttributes, with no validation in
 * any setter. The three field-taking constructors all end in the eight-argument one, which leaves
 * orgId and email null, so those two are filled only through their setters. keySize is a plain
 * int, so the empty constructor leaves it at 0 rather than unset.
 */
package com.renmetia.cert.profile.attributes.impl;

import com.renmetia.cert.profile.attributes.CertAttributes;

public class CertAttributesImpl implements CertAttributes {

	private String serialNumber;
	private String commonName;
	private String organization;
	private String orgId;
	private String city;
	private String state;
	private String country;
	private String department;
	private String email;
	/**
	 * Key size as given by the caller; nothing here checks its range.
	 */
	private int keySize;

	public CertAttributesImpl() {
	}

	/**
	 * Delegates with commonName and department as null. For example, ("S1", "Org", "Madrid", "M",
	 * "ES", 2048) gives city "Madrid", state "M" and country "ES".
	 */
	public CertAttributesImpl(String serialNumber, String organization, String city, String state, String country,
			int keySize) {
		this(serialNumber, null, organization, null, city, state, country, keySize);
	}

	/**
	 * Differs from the six-argument form only by department in third position. A caller that adds
	 * a string to a six-argument call shifts every later value: ("S1", "Org", "Madrid", "M", "ES",
	 * "X", 2048) stores department "Madrid", city "M", state "ES" and country "X".
	 */
	public CertAttributesImpl(String serialNumber, String organization, String department, String city, String state,
			String country, int keySize) {
		this(serialNumber, null, organization, department, city, state, country, keySize);
	}

	/**
	 * The only constructor that sets commonName; each other field-taking constructor passes null
	 * for it.
	 */
	public CertAttributesImpl(String serialNumber, String commonName, String organization, String department, String city,
			String state, String country, int keySize) {
		this.serialNumber = serialNumber;
		this.commonName = commonName;
		this.organization = organization;
		this.department = department;
		this.city = city;
		this.state = state;
		this.country = country;
		this.keySize = keySize;
	}

	@Override
	public String getSerialNumber() {
		return serialNumber;
	}

	@Override
	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	@Override
	public String getCommonName() {
		return commonName;
	}

	@Override
	public void setCommonName(String commonName) {
		this.commonName = commonName;
	}

	@Override
	public String getOrganization() {
		return organization;
	}

	@Override
	public void setOrganization(String organization) {
		this.organization = organization;
	}

	@Override
	public String getOrgId() {
		return orgId;
	}

	@Override
	public void setOrgId(String orgId) {
		this.orgId = orgId;
	}

	@Override
	public String getCity() {
		return city;
	}

	@Override
	public void setCity(String city) {
		this.city = city;
	}

	@Override
	public String getState() {
		return state;
	}

	@Override
	public void setState(String state) {
		this.state = state;
	}

	@Override
	public String getCountry() {
		return country;
	}

	@Override
	public void setCountry(String country) {
		this.country = country;
	}

	@Override
	public int getKeySize() {
		return keySize;
	}

	@Override
	public void setKeySize(int keySize) {
		this.keySize = keySize;
	}

	@Override
	public String getDepartment() {
		return department;
	}

	@Override
	public void setDepartment(String department) {
		this.department = department;
	}

	@Override
	public String getEmail() {
		return email;
	}

	@Override
	public void setEmail(String email) {
		this.email = email;
	}
}
