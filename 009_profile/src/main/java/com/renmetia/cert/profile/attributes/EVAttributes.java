/*
 * Read-write contract for four extended-validation strings: business category and the jurisdiction
 * locality, state or province, and country, which AttributeFactory.evAttributes fills all at once.
 */
package com.renmetia.cert.profile.attributes;

public interface EVAttributes {

	String getBusinessCategory();
	void setBusinessCategory(String businessCategory);
	String getJurisdictionLocalityName();
	void setJurisdictionLocalityName(String jurisdictionLocalityName);
	String getJurisdictionStateOrProvinceName();
	void setJurisdictionStateOrProvinceName(String jurisdictionStateOrProvinceName);
	String getJurisdictionCountryName();
	void setJurisdictionCountryName(String jurisdictionCountryName);
}
