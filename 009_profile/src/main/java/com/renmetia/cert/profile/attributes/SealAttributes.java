/*
 * Read-write contract for seal subject data: description, title, name, surname, two last names,
 * email and common name, plus getDni, which has no matching setter here.
 */
package com.renmetia.cert.profile.attributes;

public interface SealAttributes {

	String getDescription();

	void setDescription(String description);

	String getTitle();

	void setTitle(String title);

	public String getName();

	public void setName(String name);

	public String getSurname();

	public void setSurname(String surname);

	public String getEmail();

	public void setEmail(String email);

	public String getCommonName();

	public void setCommonName(String commonName);

	public String getLastName2();

	public String getLastName1();

	public void setLastName2(String surname2);

	public void setLastName1(String surname1);

	public String getDni();
	
}
