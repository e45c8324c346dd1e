/*
 * Reply to a certificate request: user, localizator, key, pin, SMS code, mail-sent flag and the
 * responsable password and PIN, on top of BasicResponse. JsonAlias lets the hyphenated "sms-code"
 * and "mail-sent" keys fill their fields when JSON is read.
 */
package com.renmetia.ws.ar.json;

import com.renmetia.oauth.json.BasicResponse;
import com.fasterxml.jackson.annotation.JsonAlias;

public class FileCertResponse extends BasicResponse {

	private String user;
	
	private String localizator;
	
	private String key;
	
	private String pin;
	
	@JsonAlias("sms-code")
	private String smsCode;
	
	@JsonAlias("mail-sent")
	private Boolean mailSent;
	
	private String responsablePassword;
	
	private String responsablePIN;
	
	public FileCertResponse() {
		
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	/**
	 * The setter is named setSMSCode while the getter is getSmsCode; both act on smsCode.
	 */
	public void setSMSCode(String smsCode) {
		this.smsCode = smsCode;
	}
	
	public String getSmsCode() {
		return smsCode;
	}

	/**
	 * Takes a primitive but stores a Boolean, so getMailSent returns null until this is called.
	 */
	public void setMailSent(boolean mailSent) {
		this.mailSent = mailSent;
	}
	
	public Boolean getMailSent() {
		return mailSent;
	}

	public String getPin() {
		return pin;
	}

	public void setPin(String pin) {
		this.pin = pin;
	}

	public void setLocalizator(String localizator) {
		this.localizator = localizator;		
	}
	
	public String getLocalizator() {
		return localizator;
	}
	
	public void setResponsablePassword(String responsablePassword) {
		this.responsablePassword = responsablePassword;
	}
	
	public String getResponsablePassword() {
		return responsablePassword;
	}

	public void setResponsablePIN(String responsablePin) {
		this.responsablePIN = responsablePin;
		
	}
	public String getResponsablePIN() {
		return responsablePIN;
	}
}
