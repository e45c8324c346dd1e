/*
 * Base of the certificate request bodies read and written as JSON. It holds country, environment,
 * certificate type and modality, contact data, the operadorAR credentials and key settings. Most
 * String getters pass the stored value through trim, so callers see values without outer spaces
 * while the raw text stays stored. Type and modality each exist twice, as a numeric code and as an
 * enum, and the enum getters fall back to the code. clean wipes a set of credential and contact
 * fields, and FileCertRequest extends that wipe to the attachments.
 */
package com.renmetia.ws.ar.json;

import com.renmetia.oauth.json.BasicRequest;
import com.renmetia.ws.ar.enums.CertificateModality;
import com.renmetia.ws.ar.xml.types.CertificateType;
import com.fasterxml.jackson.annotation.JsonAlias;

public class BasicCertRequest extends BasicRequest {

	/**
	 * JsonAlias lets Jackson accept "country" as well as the normal property name when reading
	 * JSON; writing still uses the normal name. The same holds for the other aliased fields.
	 */
	@JsonAlias(value = {"country"})
	private String pais;

	@JsonAlias(value = {"server-env"})
	private String ambiente;

	/**
	 * Numeric certificate type code as received; getCertType turns it into a CertificateType only
	 * while certType itself is unset.
	 */
	@JsonAlias(value = {"cert-type"})
	private Integer tipoCert;

	/**
	 * Enum form, set directly or by the long constructor; when non-null it takes precedence over
	 * tipoCert in getCertType.
	 */
	private CertificateType certType;

	@JsonAlias(value = {"modality"})
	private Integer modalidad;

	private CertificateModality certModality;

	@JsonAlias(value = {"ar-operator-centralized"})
	private Boolean operadorARcentralized;

	@JsonAlias(value = {"phone"})
	private String phone;

	@JsonAlias(value = {"email"})
	private String mail;

	@JsonAlias(value = {"company-id"})
	private String companyId;
	
	private String iana;
	
	@JsonAlias(value = {"ar-operator"})
	private String operadorAR;

	@JsonAlias(value = {"ar-password"})
	private String arPassword;

	@JsonAlias(value = {"ar-pin"})
	private String arPin;
	
	@JsonAlias(value = {"alias"})
	private String alias;
	
	private boolean shortVigency = false;
	
	@JsonAlias(value = {"validity"})
	private Integer validity;
	
	private String orgDepartment;
	
	private String codeDIR3;
	
	private String identNumber;

	private boolean test = false;
	
	/**
	 * Defaults to 2048 unless set; the DataCertRequest copy constructor does not carry it over.
	 */
	private int keySize = 2048;
	
	private String signAlg;
	
	private boolean validationRequired;
	
	private String suffix;
	
	private RequestMode requestMode = RequestMode.REQUEST;
	
	public BasicCertRequest() {
		
	}

	/**
	 * Stores the arguments as given, without trimming, since trimming happens in the getters. The
	 * tipoCert and modalidad codes stay null, because only the enum forms are taken.
	 */
	public BasicCertRequest(String operadorAR, String arPassword, String arPin,
			String alias, String pais, String ambiente, CertificateType certType,
			CertificateModality certModality, Boolean operadorARcentralized, String phone, String mail, String companyId,
			String orgDepartment, String codeDIR3, String identNumber, boolean test) {
		this.operadorAR = operadorAR;
		this.arPassword = arPassword;
		this.arPin = arPin;
		this.alias = alias;
		this.pais = pais;
		this.ambiente = ambiente;
		this.certType = certType;
		this.certModality = certModality;
		this.operadorARcentralized = operadorARcentralized;
		this.phone = phone;
		this.mail = mail;
		this.companyId = companyId;
		this.orgDepartment = orgDepartment;
		this.codeDIR3 = codeDIR3;
		this.identNumber = identNumber;
		this.test = test;
	}

	/**
	 * Returns the raw arPassword. getARPassword reads the same field but trims it, and
	 * setARPassword writes the same field.
	 */
	public String getArPassword() {
		return arPassword;
	}

	public void setArPassword(String arPassword) {
		this.arPassword = arPassword;
	}

	public int getKeySize() {
		return keySize;
	}

	public void setKeySize(int keySize) {
		this.keySize = keySize;
	}

	public String getSignAlg() {
		return signAlg;
	}

	public void setSignAlg(String signAlg) {
		this.signAlg = signAlg;
	}

	public boolean isValidationRequired() {
		return validationRequired;
	}

	public void setValidationRequired(boolean validationRequired) {
		this.validationRequired = validationRequired;
	}

	public String getSuffix() {
		return suffix;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	public RequestMode getRequestMode() {
		return requestMode;
	}
	
	public void setRequestMode(RequestMode requestMode) {
		this.requestMode = requestMode;
	}

	public void setOperadorARcentralized(Boolean operadorARcentralized) {
		this.operadorARcentralized = operadorARcentralized;
	}

	/**
	 * The explicit enum wins; otherwise the code is resolved through CertificateType.getValue on
	 * each call, without being stored. When both are null, the result is null.
	 */
	public CertificateType getCertType() {
		if (certType == null && tipoCert != null) {
			return CertificateType.getValue(tipoCert);
		}
		return certType;
	}

	public void setCertType(CertificateType certType) {
		this.certType = certType;
	}

	public String getPais() {
		return trim(pais);
	}

	public Integer getTipoCert() {
		return tipoCert;
	}

	public Integer getModalidad() {
		return modalidad;
	}

	/**
	 * Uses the same fallback as getCertType: certModality if set, else
	 * CertificateModality.get(modalidad) computed on each call, else null.
	 */
	public CertificateModality getCertModality() {
		if (certModality == null && modalidad != null) {
			return CertificateModality.get(modalidad);
		}
		return certModality;
	}

	public void setCertModality(CertificateModality certModality) {
		this.certModality = certModality;
	}

	public String getAmbiente() {
		return trim(ambiente);
	}

	public void setAmbiente(String ambiente) {
		this.ambiente = ambiente;
	}

	public String getPhone() {
		return trim(phone);
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getMail() {
		return trim(mail);
	}

	public void setMail(String mail) {
		this.mail = mail;
	}

	public void setPais(String pais) {
		this.pais = pais;
	}

	public void setTipoCert(Integer tipoCert) {
		this.tipoCert = tipoCert;
	}

	public void setModalidad(Integer modalidad) {
		this.modalidad = modalidad;
	}
	
	public Boolean getOperadorARcentralized() {
		return operadorARcentralized;
	}

	/**
	 * Null-safe primitive view: null and false both give false, and only a true value gives true.
	 */
	public boolean isOperadorARcentralized() {
		return operadorARcentralized != null && operadorARcentralized;
	}
	
	public String getCompanyId() {
		return trim(companyId);
	}

	public void setCompanyId(String companyId) {
		this.companyId = companyId;
	}

	public String getOperadorAR() {
		return trim(operadorAR);
	}

	public void setOperadorAR(String user) {
		this.operadorAR = user;
	}

	public String getARPassword() {
		return trim(arPassword);
	}

	public void setARPassword(String key) {
		this.arPassword = key;
	}
	
	public String getArPin() {
		return trim(arPin);
	}

	public void setArPin(String arPin) {
		this.arPin = arPin;
	}
	
	public String getAlias() {
		return trim(alias);
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}
	
	/**
	 * Nulls country, mail, company id, operator, pin, password and alias; phone, environment,
	 * type, modality and every other field keep their values.
	 */
	public void clean() {
		pais = null;
		mail = null;
		companyId = null;
		operadorAR = null;
		arPin = null;
		arPassword = null;
		alias = null;
	}
	
	public boolean isShortVigency() {
		return shortVigency;
	}

	public void setShortVigency(boolean shortVigency) {
		this.shortVigency = shortVigency;
	}
	
	/**
	 * Null-safe String.trim: null stays null, and " ES " becomes "ES". It is protected so the
	 * subclasses' getters can use it too.
	 */
	protected String trim(String string) {
		if (string != null)
			return string.trim();
		return null;
	}
	
	public Integer getValidity() {
		return validity;
	}

	public void setValidity(Integer validity) {
		this.validity = validity;
	}
	
	/**
	 * Unlike most String getters here, orgDepartment, codeDIR3 and identNumber are returned
	 * untrimmed.
	 */
	public String getOrgDepartment() {
		return orgDepartment;
	}

	public String getCodeDIR3() {
		return codeDIR3;
	}

	public String getIdentNumber() {
		return identNumber;
	}

	public void setOrgDepartment(String orgDepartment) {
		this.orgDepartment = orgDepartment;
	}

	public void setCodeDIR3(String codeDIR3) {
		this.codeDIR3 = codeDIR3;
	}

	public void setIdentNumber(String identNumber) {
		this.identNumber = identNumber;
	}

	public boolean isTest() {
		return test;
	}

	public void setTest(boolean test) {
		this.test = test;
	}

	public String getIana() {
		return trim(iana);
	}

	public void setIana(String iana) {
		this.iana = iana;
	}
	
}
