/*
 * Carries a signed certificate request to the registry upload endpoint as a JSON body, which
 * DefaultCertRegistryClient.uploadCertRegistry sends. The full constructor sets seven fields, and
 * each is written under the JSON name given by its annotation. The remaining fields are set only
 * through setters, and Jackson names them from their getters and setters.
 */
package com.renmetia.cert.registry.client.request;

import com.renmetia.oauth.json.BasicRequest;
import com.fasterxml.jackson.annotation.JsonProperty;

public class CertUploadRegistry extends BasicRequest{

	
	/**
	 * Leaves every field null, which gives Jackson a no-argument constructor when it reads this
	 * type from JSON.
	 */
	public CertUploadRegistry(){
		
	}
	
	public CertUploadRegistry(String localizator, String request, String requester, String arLocalizator, String arSerial, String signature, String profile){
		this.localizator = localizator;
		this.request = request;
		this.requester = requester;
		this.arLocalizator = arLocalizator;
		this.arSerial = arSerial;
		this.signature = signature;
		this.profile = profile;
	}
	
	@JsonProperty(value="localizator")
	private String localizator;
	/**
	 * The Java name differs from the JSON one here: request is written as signed-request, and the
	 * two ar fields below are written as ar-operator-localizator and ar-operator-serial.
	 */
	@JsonProperty(value="signed-request")
	private String request;
	@JsonProperty(value="ar-operator-localizator")
	private String arLocalizator;
	@JsonProperty(value="ar-operator-serial")
	private String arSerial;
	@JsonProperty(value="requester")
	private String requester;
	@JsonProperty(value="signature")
	private String signature;
	@JsonProperty(value="profile")
	private String profile;
	/**
	 * These six fields carry no annotation, so their JSON names follow the getter and setter
	 * names, such as urlLogRDE and eprel. The Boolean fields stay null when unset, which is
	 * distinct from false.
	 */
	private Boolean urgent;
	private String urlLogRDE;
	private String activationUrl;
	private Boolean eprel;
	private String smsPassword;
	private String emailPassword;
	
	
	public String getSmsPassword() {
		return smsPassword;
	}

	public void setSmsPassword(String smsPassword) {
		this.smsPassword = smsPassword;
	}

	public String getEmailPassword() {
		return emailPassword;
	}

	public void setEmailPassword(String emailPassword) {
		this.emailPassword = emailPassword;
	}

	public Boolean getUrgent() {
		return urgent;
	}

	public void setUrgent(Boolean urgent) {
		this.urgent = urgent;
	}

	public String getUrlLogRDE() {
		return urlLogRDE;
	}

	public void setUrlLogRDE(String urlLogRDE) {
		this.urlLogRDE = urlLogRDE;
	}

	public String getActivationUrl() {
		return activationUrl;
	}

	public void setActivationUrl(String activationUrl) {
		this.activationUrl = activationUrl;
	}

	public Boolean getEprel() {
		return eprel;
	}

	public void setEprel(Boolean eprel) {
		this.eprel = eprel;
	}

	public void setProfile(String profile) {
		this.profile = profile;
	}

	public String getRequest() {
		return request;
	}

	public void setRequest(String request) {
		this.request = request;
	}

	public String getArLocalizator() {
		return arLocalizator;
	}

	public void setArLocalizator(String arLocalizator) {
		this.arLocalizator = arLocalizator;
	}

	public String getArSerial() {
		return arSerial;
	}

	public void setArSerial(String arSerial) {
		this.arSerial = arSerial;
	}

	public String getRequester() {
		return requester;
	}

	public void setRequester(String requester) {
		this.requester = requester;
	}

	public String getLocalizator() {
		return localizator;
	}

	public void setLocalizator(String localizator) {
		this.localizator = localizator;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public String getProfile() {
		return profile;
	}


	

	

}
