/*
 * Read-write contract for a descriptive name together with a name, surname and email.
 */
package com.renmetia.cert.profile.attributes;

public interface SedeAttributes {
	String getDescriptiveName();

	void setDescriptiveName(String descriptiveName);

	public String getName();

	public String getSurname();

	public void setName(String name);

	public void setSurname(String surname);

	public String getEmail();

	public void setEmail(String email);
}
