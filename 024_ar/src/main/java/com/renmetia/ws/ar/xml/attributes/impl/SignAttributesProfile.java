/*
 * Builds the ordered list of subject attributes for the application form, keyed by the X.500 OIDs
 * of BouncyCastle's BCStyle, from the request data that XmlBuildParams hands in. The certificate
 * type decides only one thing: the three legal-representative types also get organization name,
 * organization identifier and title. The request's country code is used as the country attribute
 * and again as the prefix inside serial number and organization identifier. Every value goes
 * through add, so null or empty fields leave no attribute and the list holds only filled ones.
 */
package com.renmetia.ws.ar.xml.attributes.impl;

import com.renmetia.ra.xml.ApplicationForm.Applicant.Attributes.Attribute;
import com.renmetia.ws.ar.json.DataCertRequest;
import com.renmetia.ws.ar.xml.attributes.AttributesProfile;
import com.renmetia.ws.ar.xml.service.params.XmlBuildParams;
import com.renmetia.ws.ar.xml.types.CertificateType;

import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.x500.style.BCStyle;

/**
 * Atributos del suscriptor de un certificado de firma (persona física o representante legal).
 */
public class SignAttributesProfile implements AttributesProfile {

	private final DataCertRequest request;
	private final CertificateType certType;

	public SignAttributesProfile(XmlBuildParams params, CertificateType certType) {
		this.request = params.getRequest();
		this.certType = certType;
	}

	@Override
	public List<Attribute> build() {
		List<Attribute> attributes = new ArrayList<>();
		String country = getCountry();
		add(attributes, BCStyle.C.getId(), country);
		add(attributes, BCStyle.GIVENNAME.getId(), request.getGivenName());
		add(attributes, BCStyle.SURNAME.getId(), request.getSurname());
		if (request.getNif() != null) {
			// With country ES and NIF 12345678Z the serial number reads IDCES-12345678Z; with no
			// NIF the attribute is left out.
			add(attributes, BCStyle.SERIALNUMBER.getId(), "IDC" + country + "-" + request.getNif());
		}
		if (certType.match(CertificateType.REP_LEGAL_PJ, CertificateType.REP_LEGAL_SIN_PJ,
				CertificateType.REP_LEGAL_ADMIN_UNICOS)) {
			add(attributes, BCStyle.O.getId(), request.getOrgName());
			if (request.getOrgNif() != null) {
				add(attributes, BCStyle.ORGANIZATION_IDENTIFIER.getId(), "VAT" + country + "-" + request.getOrgNif());
			}
			add(attributes, BCStyle.T.getId(), request.getTitle());
		}
		add(attributes, BCStyle.L.getId(), request.getLocality());
		add(attributes, BCStyle.ST.getId(), request.getState());
		add(attributes, BCStyle.E.getId(), request.getMail());
		String cn = request.getGivenName() + " " + request.getSurname();
		// With given name Ana, surname Ruiz and NIF 1X the common name is "Ana Ruiz - 1X"; without
		// a NIF it is just "Ana Ruiz".
		add(attributes, BCStyle.CN.getId(), request.getNif() == null ? cn : cn + " - " + request.getNif());
		return attributes;
	}

	@Override
	public String getCountry() {
		return request.getCountryCode();
	}

	private void add(List<Attribute> attributes, String oid, String value) {
		// Null and empty strings are skipped, so later attributes keep their relative order but
		// move up.
		if (value != null && !value.isEmpty()) {
			attributes.add(new Attribute(oid, value));
		}
	}
}
