/*
 * Read-write contract for a person's name, surname and mail address.
 */
package com.renmetia.cert.profile.attributes;

public interface PersonAttributes {
	String getName();
	void setName(String name);
	String getSurname();
	void setSurname(String surname);
	String getMail();
	void setMail(String mail);
}
