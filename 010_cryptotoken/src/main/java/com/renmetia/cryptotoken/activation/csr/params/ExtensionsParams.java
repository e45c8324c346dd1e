/*
 * Carries the form's extensions together with the token serial number, profile and policy root
 * that CSRParamsBuilder passes in, and can look up one extension value by OID.
 */
package com.renmetia.cryptotoken.activation.csr.params;

import com.renmetia.cryptotoken.oid.ProfilePolicy;
import com.renmetia.ra.xml.ApplicationForm;

import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public class ExtensionsParams implements EncodableParams {
	private ApplicationForm.Applicant.Extensions extensions;
	/**
	 * Serial number read from the activation token, not from the form.
	 */
	private String serialNumberToken;
	/**
	 * Profile from the policy parameters, the same one given to the other parameter objects.
	 */
	private ProfilePolicy profile;
	private ASN1ObjectIdentifier policyRoot;
	
	public ExtensionsParams(ApplicationForm.Applicant.Extensions extensions, String serialNumberToken, ProfilePolicy profile,
			ASN1ObjectIdentifier policyRoot) {
		this.extensions = extensions;
		this.serialNumberToken = serialNumberToken;
		this.profile = profile;
		this.policyRoot = policyRoot;
	}
	
	public ASN1ObjectIdentifier getPolicyRoot() {
		return policyRoot;
	}

	public void setPolicyRoot(ASN1ObjectIdentifier policyRoot) {
		this.policyRoot = policyRoot;
	}

	public ProfilePolicy getProfile() {
		return profile;
	}

	public void setProfile(ProfilePolicy profile) {
		this.profile = profile;
	}

	public String getSerialNumberToken() {
		return serialNumberToken;
	}

	public void setSerialNumberToken(String serialNumberToken) {
		this.serialNumberToken = serialNumberToken;
	}

	public ApplicationForm.Applicant.Extensions getExtensions() {
		return extensions;
	}

	public void setExtensions(ApplicationForm.Applicant.Extensions extensions) {
		this.extensions = extensions;
	}
	
	/**
	 * Getting the value of the localizator extension
	 * @return String value of the extension with oid 1.3.6.1.4.1.18332.19, or null if there is none
	 */
	public String getLocalizator() {
		// extensions must be non-null here, as must each extension's OID, since both are
		// dereferenced.
		List<ApplicationForm.Applicant.Extensions.Extension> ext = extensions.getExtension();
		for (ApplicationForm.Applicant.Extensions.Extension extension : ext) {
			// The first match wins; a later extension with the same OID is never read.
			if (extension.getExtensionOID().equals("1.3.6.1.4.1.18332.19")) {
				return extension.getExtensionValue();
			}
		}
		return null;
	}
}
