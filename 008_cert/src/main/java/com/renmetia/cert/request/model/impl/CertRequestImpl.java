/*
 * Holds a certificate request as a profile name plus its profile, both as JSON text and as a
 * parsed CertProfile. Each constructor with arguments fills both forms.
 */
package com.renmetia.cert.request.model.impl;

import com.renmetia.cert.profile.CertProfile;
import com.renmetia.cert.profile.CertProfileFactory;
import com.renmetia.cert.request.model.CertRequest;
import com.renmetia.oauth.json.JSONFactory;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Base64;

public class CertRequestImpl implements CertRequest{

	
	private String profile;
	
	/**
	 * Excluded from Jackson output, and getCertProfile rebuilds it from certProfileJson when it is
	 * missing.
	 */
	@JsonIgnore
	private CertProfile certProfile;
	
	private String certProfileJson;
	
	
	public CertRequestImpl() {}

	
	public CertRequestImpl(String profile, String signedRequest) {
		this.profile=profile;
		// The signed request must be Base64, since invalid input makes the decoder throw
		// IllegalArgumentException. The decoded bytes are read with the platform default charset.
		certProfileJson=new String(Base64.getDecoder().decode(signedRequest));
		certProfile=CertProfileFactory.fromJson(profile, certProfileJson);
		
	}
	
	
	public CertRequestImpl(String profile, CertProfile certProfile) {
		this.profile=profile;
		this.certProfile = certProfile;
		// Here the JSON text is derived from the given profile instead of the other way round.
		certProfileJson =   JSONFactory.buildJSON(certProfile);
	}
	
	public CertRequestImpl(String profile, byte[] request) {
		this.profile=profile;
		certProfileJson=new String(request);
		certProfile=CertProfileFactory.fromJson(profile, certProfileJson);
	}
	
	@Override
	public CertProfile getCertProfile() {
		// Lazy rebuild for instances that have JSON but no parsed profile. The result is cached,
		// and null is returned when no JSON is held either.
		if(this.certProfile==null && this.certProfileJson!=null) {
			this.certProfile=CertProfileFactory.fromJson(this.profile, this.certProfileJson);
		}
		return this.certProfile;
	}


	@Override
	public String getProfile() {
		return profile;
	}
	
}
