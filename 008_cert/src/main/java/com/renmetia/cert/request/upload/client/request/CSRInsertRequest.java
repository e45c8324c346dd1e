/*
 * Bundles a CSR string, a profile name and a ContactInfo on top of BasicRequest. The full
 * constructor fills all three at once, while the empty one leaves them null for the setters. The
 * contact is held by reference, so later changes to that ContactInfo object show through
 * getContact.
 */
package com.renmetia.cert.request.upload.client.request;

import com.renmetia.cert.profile.ContactInfo;
import com.renmetia.oauth.json.BasicRequest;

public class CSRInsertRequest extends BasicRequest {

	private String csr;
	private String profile;
	private ContactInfo contact;

	public CSRInsertRequest() {}

	public CSRInsertRequest(String csr, String profile, ContactInfo contact) {
		this.csr = csr;
		this.profile = profile;
		this.contact = contact;
	}

	public String getCsr() {
		return csr;
	}

	public void setCsr(String csr) {
		this.csr = csr;
	}

	public String getProfile() {
		return profile;
	}

	public void setProfile(String profile) {
		this.profile = profile;
	}

	public ContactInfo getContact() {
		return contact;
	}

	public void setContact(ContactInfo contact) {
		this.contact = contact;
	}
}
