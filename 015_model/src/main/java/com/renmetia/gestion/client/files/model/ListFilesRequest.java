/*
 * Request payload that adds a pass and a localizator string to what it inherits from BasicRequest;
 * both start null and are set only through these accessors.
 */
package com.renmetia.gestion.client.files.model;

import com.renmetia.oauth.json.BasicRequest;

public class ListFilesRequest extends BasicRequest{

	

	private String pass;
	private String localizator;	
	
	public String getLocalizator() {
		return localizator;
	}

	public void setLocalizator(String localizator) {
		this.localizator = localizator;
	}

	public String getPass() {
		return pass;
	}

	public void setPass(String pass) {
		this.pass = pass;
	}
	
}
