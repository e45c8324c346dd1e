/*
 * Carries the outcome of a password check: a validity flag plus an error code string, which stays
 * null for a passing result.
 */
package com.renmetia.cryptotoken.ui.keyboard.password;

public class PasswordValidation {
	private boolean valid = false;
	private String error;
	
	public PasswordValidation(boolean valid, String error) {
		this.valid = valid;
		this.error = error;
	}

	public PasswordValidation() {
		this.valid = true;
	}

	public String getError() {
		return error;
	}


	public boolean isValid() {
		return valid;
	}

}
