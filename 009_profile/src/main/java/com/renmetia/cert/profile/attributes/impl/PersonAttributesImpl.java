/*
 * Plain holder of a person's name, surname and mail for PersonAttributes. Each getter returns the
 * value its setter last stored, or null if none was set.
 */
package com.renmetia.cert.profile.attributes.impl;

import com.renmetia.cert.profile.attributes.PersonAttributes;

public class PersonAttributesImpl implements PersonAttributes {

	private String name;
	private String surname;
	private String mail;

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
	public String getMail() {
		return mail;
	}

	@Override
	public void setMail(String mail) {
		this.mail = mail;
	}
}
