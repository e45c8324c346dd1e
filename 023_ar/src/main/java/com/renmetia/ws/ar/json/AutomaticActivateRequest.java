/*
 * Extends the full certificate request with a pin and an activate flag that defaults to true; this
 * is the body issueCertRequest sends. Each constructor only forwards to DataCertRequest, so
 * whichever one is used, pin starts null and activate starts true.
 */
package com.renmetia.ws.ar.json;

import com.renmetia.ws.ar.enums.CertificateModality;
import com.renmetia.ws.ar.xml.types.CertificateType;

public class AutomaticActivateRequest extends DataCertRequest {

	private String pin;
	private boolean activate = true;
	
	public AutomaticActivateRequest() {
		super();
	}
	
	/**
	 * Copies what DataCertRequest's copy constructor copies; pin and activate are not taken from
	 * the source, since DataCertRequest has neither.
	 */
	public AutomaticActivateRequest(DataCertRequest clone) {
		super(clone);
	}
	
	public AutomaticActivateRequest(String operadorAR, String arPass, String arPin,
			String alias, String pais, String ambiente, CertificateType tipoCert,
			CertificateModality modalidad, Boolean operadorARcentralized, String phone, String mail, String description,
			String title, String orgName, String surname, String givenName, String nif, String orgNif, String locality,
			String state, String countryCode, String postalCode, String companyId, String despacho,
			String orgDepartment, String codeDIR3, String identNumber, boolean test, FileAttachment... files) {
		super(operadorAR, arPass, arPin, alias, pais, ambiente, tipoCert, modalidad, operadorARcentralized, phone, mail,
				description, title, orgName, surname, givenName, nif, orgNif, locality, state, countryCode, postalCode,
				companyId, despacho, orgDepartment, codeDIR3, identNumber, test, files);
	}

	public String getPin() {
		return pin;
	}

	public void setPin(String pin) {
		this.pin = pin;
	}

	public boolean isActivate() {
		return activate;
	}

	public void setActivate(boolean activate) {
		this.activate = activate;
	}
	
}
