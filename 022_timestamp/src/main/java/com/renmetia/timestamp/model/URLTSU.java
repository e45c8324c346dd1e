/*
 * Holds one time-stamp server URL with its user and password.
 */
package com.renmetia.timestamp.model;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

/**
 * Representa una TSU
 */
@Getter
@RequiredArgsConstructor
public final class URLTSU {
	private final String url;
	private final String user;
	/**
	 * TSUController.init may overwrite this with the static access key.
	 */
	@Setter
	private String pass;
	
	public URLTSU(String url, String user, String pass) {
		this.url = url;
		this.user = user;
		this.pass = pass;
	}
		
}
