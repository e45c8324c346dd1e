/*
 * Keeps a password in a plain String field; reset only drops the reference to null and does not
 * overwrite the string's contents.
 */
package com.renmetia.cryptotoken.auth;

/**
 * Contenedor de password en memoria.
 */
public class PasswordBasicContainer implements PasswordContainer {

	private String password;

	@Override
	public String getPassword() {
		return password;
	}

	@Override
	public void setPassword(String password) {
		this.password = password;
	}

	@Override
	public void reset() {
		password = null;
	}
}
