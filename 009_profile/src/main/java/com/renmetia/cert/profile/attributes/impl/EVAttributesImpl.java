/*
 * Holds the four extended-validation subject strings as a mutable bean. Values are stored and
 * returned exactly as given, with no checks, so null or empty strings are kept as they are. A
 * later setter call simply overwrites whatever a constructor assigned.
 */
package com.renmetia.cert.profile.attributes.impl;

import com.renmetia.cert.profile.attributes.EVAttributes;

public class EVAttributesImpl implements EVAttributes{

	/**
	 * Each of these fields stays null until a constructor or setter assigns it.
	 */
	private String businessCategory;
	private String jurisdictionLocalityName;
	private String jurisdictionStateOrProvinceName;
	private String jurisdictionCountryName;

	/**
	 * The empty constructor leaves all four fields null, so the object can be filled through its
	 * setters alone.
	 */
	public EVAttributesImpl() {
	}

	/**
	 * The full constructor used by AttributeFactory.evAttributes; it assigns each argument
	 * directly, in the same order as the interface's getters.
	 */
	public EVAttributesImpl(String businessCategory, String jurisdictionLocalityName,
			String jurisdictionStateOrProvinceName, String jurisdictionCountryName) {
		this.businessCategory = businessCategory;
		this.jurisdictionLocalityName = jurisdictionLocalityName;
		this.jurisdictionStateOrProvinceName = jurisdictionStateOrProvinceName;
		this.jurisdictionCountryName = jurisdictionCountryName;
	}
	
	/**
	 * @param businessCategory
	 * @param jurisdictionCountryName
	 */
	public EVAttributesImpl(String businessCategory, String jurisdictionCountryName) {
		// This two-argument form sets only category and country; locality and state-or-province
		// stay null unless they are set afterwards.
		this.businessCategory = businessCategory;
		this.jurisdictionCountryName = jurisdictionCountryName;
	}

	/* (non-Javadoc)
	 * @see com.renmetia.cert.profile.attributes.EVAttributes#getBusinessCategory()
	 */
	@Override
	public String getBusinessCategory() {
		return businessCategory;
	}

	/* (non-Javadoc)
	 * @see com.renmetia.cert.profile.attributes.EVAttributes#setBusinessCategory(java.lang.String)
	 */
	@Override
	public void setBusinessCategory(String businessCategory) {
		this.businessCategory = businessCategory;
	}

	/* (non-Javadoc)
	 * @see com.renmetia.cert.profile.attributes.EVAttributes#getJurisdictionLocalityName()
	 */
	@Override
	public String getJurisdictionLocalityName() {
		// Returns null when the two-argument constructor was used and no setter followed.
		return jurisdictionLocalityName;
	}

	/* (non-Javadoc)
	 * @see com.renmetia.cert.profile.attributes.EVAttributes#setJurisdictionLocalityName(java.lang.String)
	 */
	@Override
	public void setJurisdictionLocalityName(String jurisdictionLocalityName) {
		this.jurisdictionLocalityName = jurisdictionLocalityName;
	}

	/* (non-Javadoc)
	 * @see com.renmetia.cert.profile.attributes.EVAttributes#getJurisdictionStateOrProvinceName()
	 */
	@Override
	public String getJurisdictionStateOrProvinceName() {
		// Like the locality, this is null after the two-argument constructor unless it was set
		// later.
		return jurisdictionStateOrProvinceName;
	}

	/* (non-Javadoc)
	 * @see com.renmetia.cert.profile.attributes.EVAttributes#setJurisdictionStateOrProvinceName(java.lang.String)
	 */
	@Override
	public void setJurisdictionStateOrProvinceName(String jurisdictionStateOrProvinceName) {
		this.jurisdictionStateOrProvinceName = jurisdictionStateOrProvinceName;
	}

	/* (non-Javadoc)
	 * @see com.renmetia.cert.profile.attributes.EVAttributes#getJurisdictionCountryName()
	 */
	@Override
	public String getJurisdictionCountryName() {
		return jurisdictionCountryName;
	}

	/* (non-Javadoc)
	 * @see com.renmetia.cert.profile.attributes.EVAttributes#setJurisdictionCountryName(java.lang.String)
	 */
	@Override
	public void setJurisdictionCountryName(String jurisdictionCountryName) {
		// The country is stored unchanged; nothing here enforces two letters or uppercase.
		this.jurisdictionCountryName = jurisdictionCountryName;
	}
}
