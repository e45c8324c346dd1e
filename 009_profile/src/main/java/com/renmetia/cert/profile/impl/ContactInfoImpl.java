/*
 * Mutable contact record behind ContactInfo, holding email, a phone prefix, a phone and a name.
 * There is only the implicit empty constructor, so every field is null until its setter runs, and
 * no value is validated or joined, such as prefix with phone.
 */
package com.renmetia.cert.profile.impl;

import com.renmetia.cert.profile.ContactInfo;

public class ContactInfoImpl implements ContactInfo {

	private String email;
	private String prefix;
	private String phone;
	private String name;

	@Override
	public void setEmail(String email) {
		this.email = email;
	}

	@Override
	public String getEmail() {
		return email;
	}

	@Override
	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	@Override
	public String getPrefix() {
		return prefix;
	}

	@Override
	public void setPhone(String phone) {
		this.phone = phone;
	}

	@Override
	public String getPhone() {
		return phone;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}
}
