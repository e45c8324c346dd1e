/*
 * Contract for holding a password value with get, set and reset.
 */
package com.renmetia.cryptotoken.auth;

public interface PasswordContainer {
	
	public String getPassword();
	public void setPassword(String password);
	public void reset();

}
