/*
 * Full certificate request: adds subject and organisation data, password settings, discount, PSD2
 * and EPREL parameters to the attachments and settings of FileCertRequest. Getters trim like the
 * base class, and the getters for surname, nif and country code also upper-case the stored field
 * in place on each call. The copy constructor rebuilds a request through the long constructor from
 * the source's getters, then copies the remaining fields by setter; AutomaticActivateRequest
 * builds on it. getLang picks the language from the stored country code.
 */
package com.renmetia.ws.ar.json;

import com.renmetia.ws.ar.enums.CertificateModality;
import com.renmetia.ws.ar.xml.service.params.EprelParams;
import com.renmetia.ws.ar.xml.service.params.PSD2Params;
import com.renmetia.ws.ar.xml.types.CertificateType;
import com.fasterxml.jackson.annotation.JsonAlias;

public class DataCertRequest extends FileCertRequest {

	private String description;
	
	private String title;
	
	@JsonAlias(value = {"org-name"})
	private String orgName;
	
	private String surname;
	
	@JsonAlias(value = {"given-name"})
	private String givenName;
	
	private String nif;
	
	@JsonAlias(value = {"org-nif"})
	private String orgNif;
	
	private String locality;
	
	private String state;
	
	@JsonAlias(value = {"country-code"})
	private String countryCode;
	
	@JsonAlias(value = {"postal-code"})
	private String postalCode;
	
	private String despacho;
	
	private boolean passwordAndPinEquals = true;
	
	private String password;
	
	private Boolean background;
	
	@Deprecated
	private String pkiCountry;
	
	private String lastName1;
	
	private String lastName2;
	
	private boolean powerDocUrl;

	private float discount = 0;

	private boolean eprel;

	private String sealName;
	
	private PSD2Params psd2;

	private EprelParams eprelParams;
	
	public DataCertRequest() {
		super();
	}
	
	/**
	 * Values go through the source's getters, so the copy gets trimmed text and, for surname, nif
	 * and country code, upper-cased text; calling those getters also upper-cases the source's own
	 * fields. files, psd2 and eprelParams are shared by reference, not duplicated. keySize,
	 * signAlg, validationRequired, suffix, requestMode and pkiCountry are not copied and take
	 * their defaults.
	 */
	public DataCertRequest(DataCertRequest clone) {
		this(clone.getOperadorAR(), 
				clone.getARPassword(), 
				clone.getArPin(), 
				clone.getAlias(), 
				clone.getPais(), 
				clone.getAmbiente(), 
				clone.getCertType(), 
				clone.getCertModality(), 
				clone.getOperadorARcentralized(), 
				clone.getPhone(), 
				clone.getMail(), 
				clone.getDescription(), 
				clone.getTitle(), 
				clone.getOrgName(), 
				clone.getSurname(), 
				clone.getGivenName(),
				clone.getNif(), 
				clone.getOrgNif(), 
				clone.getLocality(), 
				clone.getState(), 
				clone.getCountryCode(), 
				clone.getPostalCode(),
				clone.getCompanyId(),
				clone.getDespacho(), 
				clone.getOrgDepartment(), 
				clone.getCodeDIR3(), 
				clone.getIdentNumber(), 
				clone.isTest(), 
				clone.getFiles());
		// The long constructor only takes the enum forms, so the raw numeric codes are copied
		// here. Because getCertType already resolved a code-only source, the copy holds both
		// forms.
		setTipoCert(clone.getTipoCert());
		setModalidad(clone.getModalidad());
		setPasswordAndPinEquals(clone.isPasswordAndPinEquals());
		setPassword(clone.getPassword());
		setShortVigency(clone.isShortVigency());
		setLastName1(clone.getLastName1());
		setLastName2(clone.getLastName2());
		setBackground(clone.getBackground());
		setValidity(clone.getValidity());
		setPowerDocUrl(clone.isPowerDocURL());
		setTest(clone.isTest());
		setDiscount(clone.getDiscount());
		setIana(clone.getIana());
		setPsd2(clone.getPsd2());
		setSealName(clone.getSealName());
		setEprel(clone.isEprel());
		setEprelParams(clone.getEprelParams());
	}
	
	public DataCertRequest(String operadorAR, String arPass, String arPin, 
			String alias, 
			String pais, 
			String ambiente, 
			CertificateType tipoCert, 
			CertificateModality modalidad, 
			Boolean operadorARcentralized, 
			String phone, 
			String mail, 
			String description, 
			String title, 
			String orgName, 
			String surname, 
			String givenName, 
			String nif, 
			String orgNif, 
			String locality, 
			String state, 
			String countryCode, 
			String postalCode, 
			String companyId,
			String despacho,
			String orgDepartment, 
			String codeDIR3, 
			String identNumber, 
			boolean test,
			FileAttachment... files) {
		// The subject fields are stored raw; settings such as password, background and discount
		// keep their defaults until set.
		super(operadorAR, arPass, arPin, alias, pais, ambiente, tipoCert, modalidad, operadorARcentralized, phone, mail, 
				companyId, orgDepartment, codeDIR3, identNumber, test, files);
		this.description = description;
		this.title = title;
		this.orgName = orgName;
		this.surname = surname;
		this.givenName = givenName;
		this.nif = nif;
		this.orgNif = orgNif;
		this.locality = locality;
		this.state = state;
		this.countryCode = countryCode;
		this.postalCode = postalCode;
		this.despacho = despacho;
	}

	public EprelParams getEprelParams() {
		return eprelParams;
	}

	public void setEprelParams(EprelParams eprelParams) {
		this.eprelParams = eprelParams;
	}

	public PSD2Params getPsd2() {
		return psd2;
	}

	public void setPsd2(PSD2Params psd2) {
		this.psd2 = psd2;
	}

	public String getSealName() {
		return sealName;
	}

	public void setSealName(String sealName) {
		this.sealName = sealName;
	}

	public boolean isEprel() {
		return eprel;
	}

	public void setEprel(boolean eprel) {
		this.eprel = eprel;
	}

	public String getDescription() {
		return trim(description);
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public String getTitle() {
		return trim(title);
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public String getOrgName() {
		return trim(orgName);
	}
	
	public void setOrgName(String orgName) {
		this.orgName = orgName;
	}
	
	/**
	 * Upper-cases the stored surname in place before trimming, so after the first call the field
	 * itself holds upper case but stays untrimmed. For example, " lopez " is stored as " LOPEZ "
	 * and returned as "LOPEZ".
	 */
	public String getSurname() {
		if (surname != null) surname = surname.toUpperCase();
		return trim(surname);
	}

	public void setSurname(String surname) {
		this.surname = surname;
	}
	
	public String getGivenName() {
		return trim(givenName);
	}

	public void setGivenName(String givenName) {
		this.givenName = givenName;
	}
	
	/**
	 * Does the same in-place upper-casing as getSurname. setNif stores its argument unchanged, so
	 * the upper-case form appears in the field only once this getter runs.
	 */
	public String getNif() {
		if(nif != null) nif = nif.toUpperCase();
		return trim(nif);
	}
	
	public void setNif(String nif) {
		this.nif = nif;
		if(nif != null) nif = nif.toUpperCase();
	}
	
	public String getOrgNif() {
		return trim(orgNif);
	}

	public void setOrgNif(String orgNif) {
		this.orgNif = orgNif;
	}
	
	public String getLocality() {
		return trim(locality);
	}

	public void setLocality(String locality) {
		this.locality = locality;
	}
	
	public String getState() {
		return trim(state);
	}

	public void setState(String state) {
		this.state = state;
	}

	/**
	 * Upper-cases the stored code in place. getLang reads that field directly, so it sees the
	 * upper-case form only after this getter has run.
	 */
	public String getCountryCode() {
		if(countryCode != null) countryCode = countryCode.toUpperCase();
		return trim(countryCode);
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public String getPostalCode() {
		return trim(postalCode);
	}

	public void setPostalCode(String postalCode) {
		this.postalCode = postalCode;
	}
	
	public String getDespacho() {
		return trim(despacho);
	}

	public void setDespacho(String despacho) {
		this.despacho = despacho;
	}
	
	public boolean isPasswordAndPinEquals() {
		return passwordAndPinEquals;
	}

	public void setPasswordAndPinEquals(boolean passwordAndPinEquals) {
		this.passwordAndPinEquals = passwordAndPinEquals;
	}
	
	public String getPassword() {
		return trim(password);
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setBackground(Boolean background) {
		this.background = background;
	}

	/**
	 * @return the background
	 */
	public Boolean getBackground() {
		return background;
	}

	public String getPkiCountry() {
		return trim(pkiCountry);
	}

	public String getLastName1() {
		return trim(lastName1);
	}

	public String getLastName2() {
		return trim(lastName2);
	}

	public void setLastName1(String lastName1) {
		this.lastName1 = lastName1;
	}

	public void setLastName2(String lastName2) {
		this.lastName2 = lastName2;
	}

	public boolean isPowerDocURL() {
		return powerDocUrl;
	}

	public void setPowerDocUrl(boolean powerDocUrl) {
		this.powerDocUrl = powerDocUrl;
	}

	/**
	 * Reads the raw field: "ES" or "EC" gives "ES". Null or anything else gives "EN", including
	 * "es" before getCountryCode has upper-cased it, or " ES" with spaces.
	 */
	public String getLang() {
		if (countryCode == null) {
			return "EN";
		}
		switch (countryCode) {
			case "ES":
			case "EC":
				return "ES";
		}
		
		return "EN";
	}

	public float getDiscount() {
		return discount;
	}

	public void setDiscount(float discount) {
		this.discount = discount;
	}

}
