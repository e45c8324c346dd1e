/*
 * Carries a single user string, which stays null with the empty constructor.
 */
package com.renmetia.cryptotoken.json;

public class UpdateNotification {

	private String user;
	
	public UpdateNotification() {
		
	}
	
	public UpdateNotification(String user) {
		this.user=user;
	}

	public String getUser() {
		return user;
	}
	
	
}
