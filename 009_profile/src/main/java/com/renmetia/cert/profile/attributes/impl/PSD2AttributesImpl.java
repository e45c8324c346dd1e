/*
 * Mutable holder of PSD2 data that can also derive an organization string and a PSD2 QCStatement
 * from its fields. buildOrgField joins the country, NCA id and authorization number.
 * getQcStatementsPSD2 checks that NCA name, country and NCA id are set, turns the role list into a
 * sorted map and hands both to QcStatementsUtils. Both methods that read roles replace a null list
 * with an empty one and keep it.
 */
package com.renmetia.cert.profile.attributes.impl;

import com.renmetia.cert.profile.attributes.PSD2Attributes;
import com.renmetia.cert.profile.attributes.exception.AttributeValidationException;
import com.renmetia.cryptotoken.oid.QcStatementsUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.bouncycastle.asn1.x509.qualified.QCStatement;

public class PSD2AttributesImpl implements PSD2Attributes{

	private String idNCA;
	private String nameNCA;
	private String authNumber;
	private String countryCode;
	/**
	 * Kept by reference: the constructor and setter store the caller's list, so later changes to
	 * that list show up here.
	 */
	private List<String> roles;

	public PSD2AttributesImpl() {
	}

	public PSD2AttributesImpl(String idNCA, String nameNCA, String authNumber, String countryCode, List<String> roles) {
		this.idNCA = idNCA;
		this.nameNCA = nameNCA;
		this.authNumber = authNumber;
		this.countryCode = countryCode;
		this.roles = roles;
	}

	/* (non-Javadoc)
	 * @see com.renmetia.cert.profile.attributes.PSD2Attributes#getIdNCA()
	 */
	@Override
	public String getIdNCA() {
		return idNCA;
	}

	/* (non-Javadoc)
	 * @see com.renmetia.cert.profile.attributes.PSD2Attributes#setIdNCA(java.lang.String)
	 */
	@Override
	public void setIdNCA(String idNCA) {
		this.idNCA = idNCA;
	}

	/* (non-Javadoc)
	 * @see com.renmetia.cert.profile.attributes.PSD2Attributes#getNameNCA()
	 */
	@Override
	public String getNameNCA() {
		return nameNCA;
	}

	/* (non-Javadoc)
	 * @see com.renmetia.cert.profile.attributes.PSD2Attributes#setNameNCA(java.lang.String)
	 */
	@Override
	public void setNameNCA(String nameNCA) {
		this.nameNCA = nameNCA;
	}

	/* (non-Javadoc)
	 * @see com.renmetia.cert.profile.attributes.PSD2Attributes#getAuthNumber()
	 */
	@Override
	public String getAuthNumber() {
		return authNumber;
	}

	/* (non-Javadoc)
	 * @see com.renmetia.cert.profile.attributes.PSD2Attributes#setAuthNumber(java.lang.String)
	 */
	@Override
	public void setAuthNumber(String authNumber) {
		this.authNumber = authNumber;
	}

	/* (non-Javadoc)
	 * @see com.renmetia.cert.profile.attributes.PSD2Attributes#getCountryCode()
	 */
	@Override
	public String getCountryCode() {
		return countryCode;
	}

	/* (non-Javadoc)
	 * @see com.renmetia.cert.profile.attributes.PSD2Attributes#setCountryCode(java.lang.String)
	 */
	@Override
	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	/* (non-Javadoc)
	 * @see com.renmetia.cert.profile.attributes.PSD2Attributes#getRoles()
	 */
	@Override
	public List<String> getRoles() {
		// The empty list created here is stored, so additions made through the returned list
		// persist.
		if(roles == null) {
			roles = new ArrayList<>();
		}
		return roles;
	}

	/* (non-Javadoc)
	 * @see com.renmetia.cert.profile.attributes.PSD2Attributes#setRoles(java.util.List)
	 */
	@Override
	public void setRoles(List<String> roles) {
		this.roles = roles;
	}

	@Override
	public String buildOrgField() {
		// Example: country "ES", id "BE" and number "123" yield "PSDES-BE-123"; a null field is
		// appended as the text "null".
		return new StringBuilder().append("PSD")
				.append(countryCode).append("-")
				.append(idNCA).append("-").append(authNumber).toString();
	}

	@Override
	@JsonIgnore
	public QCStatement getQcStatementsPSD2() {
		if(roles == null) {
			roles = new ArrayList<>();
		}
		// These checks run in this order and stop at the first null; authNumber is not required
		// here.
		if(nameNCA==null) {
			throw new AttributeValidationException("ERR_PSD2_NAME_NCA_NULL");
		}
		if(countryCode==null) {
			throw new AttributeValidationException("ERR_PSD2_COUNTRY_NULL");
		}
		if(idNCA==null) {
			throw new AttributeValidationException("ERR_PSD2_IDNCA_NULL");
		}
		// Keys are role names with every "PSP_" removed and values are the original names, so
		// "PSP_AI" maps "AI" to "PSP_AI". TreeMap sorts the keys, repeated roles collapse into one
		// entry, and a null role element throws NullPointerException.
		Map<String, String> rolesMap = new TreeMap<>();
		this.roles.forEach(
				(r)->{rolesMap.put(r.replace("PSP_", ""), r);}
		);

		QCStatement qcPSD2 = QcStatementsUtils.getQcPSD2(rolesMap, nameNCA, countryCode, idNCA);
		return qcPSD2;
	}
}
