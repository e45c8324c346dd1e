package com.renmetia.cert.profile.attributes.impl;

import com.renmetia.cert.profile.attributes.SedeAttributes;

/**
 * Mutable holder behind SedeAttributes with a descriptive name, name, surname and email, and no
 * checks on any value. The three-argument constructor leaves email null, so the setter is the only
 * way to fill it.
 */
public class SedeAttributesImpl implements SedeAttributes {

	private String descriptiveName;
	private String name;
	private String surname;
	private String email;

	public SedeAttributesImpl() {
	}

	/**
	 * Sets three of the four fields; email stays null until setEmail is called.
	 */
	public SedeAttributesImpl(String descriptiveName, String name, String surname) {
		this.descriptiveName = descriptiveName;
		this.name = name;
		this.surname = surname;
	}

	@Override
	public String getDescriptiveName() {
		return descriptiveName;
	}

	@Override
	public void setDescriptiveName(String descriptiveName) {
		this.descriptiveName = descriptiveName;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getSurname() {
		return surname;
	}

	@Override
	public void setName(String name) {
		this.name = name;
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
}
