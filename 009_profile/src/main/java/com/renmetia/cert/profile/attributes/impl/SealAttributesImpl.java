package com.renmetia.cert.profile.attributes.impl;

import com.renmetia.cert.profile.attributes.SealAttributes;

/**
 * Mutable holder of seal subject attributes behind SealAttributes, with no checks on any value.
 * The six-argument constructor fills description, title, name, surname, email and commonName.
 * lastName1 and lastName2 are left null and are filled only through their setters, and the empty
 * constructor leaves every field null.
 */
public class SealAttributesImpl implements SealAttributes {

	private String description;
	private String title;
	private String name;
	private String surname;
	private String email;
	private String commonName;
	private String lastName1;
	private String lastName2;
	private String dni;

	public SealAttributesImpl() {
	}

	/**
	 * Takes name and surname as single strings; the separate lastName1 and lastName2 fields are
	 * not derived from surname here and must be set apart.
	 */
	public SealAttributesImpl(String description, String title, String name, String surname, String email,
			String commonName) {
		this.description = description;
		this.title = title;
		this.name = name;
		this.surname = surname;
		this.email = email;
		this.commonName = commonName;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getSurname() {
		return surname;
	}

	@Override
	public void setSurname(String surname) {
		this.surname = surname;
	}

	@Override
	public String getEmail() {
		return email;
	}

	@Override
	public void setEmail(String email) {
		this.email = email;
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
	public String getLastName1() {
		return lastName1;
	}

	/**
	 * Independent of surname: setting one never changes the other.
	 */
	@Override
	public void setLastName1(String lastName1) {
		this.lastName1 = lastName1;
	}

	@Override
	public String getLastName2() {
		return lastName2;
	}

	@Override
	public void setLastName2(String lastName2) {
		this.lastName2 = lastName2;
	}

	@Override
	public String getDni() {
		return dni;
	}
}
