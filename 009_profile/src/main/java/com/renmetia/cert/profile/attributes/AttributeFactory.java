package com.renmetia.cert.profile.attributes;

import com.renmetia.cert.profile.attributes.impl.CertAttributesImpl;
import com.renmetia.cert.profile.attributes.impl.EVAttributesImpl;
import com.renmetia.cert.profile.attributes.impl.PSD2AttributesImpl;

import java.util.List;

/**
 * Static factories that return the impl classes behind the attribute interfaces, so callers only
 * depend on the interfaces.
 */
public class AttributeFactory {

	/**
	 * Builder of cert attributes 
	 * @param serialNumber
	 * @param organization
	 * @param department
	 * @param city
	 * @param state
	 * @param country
	 * @param keySize
	 * @return
	 */
	public static CertAttributes certAttributes(String serialNumber, String organization, String department, String city, String state, String country, int keySize){
		return new CertAttributesImpl(serialNumber, organization, department, city, state, country, keySize);
	}
	
	/**
	 * Builder of EV attributes
	 * @param businessCategory
	 * @param jurisdictionLocalityName
	 * @param jurisdictionStateOrProvinceName
	 * @param jurisdictionCountryName
	 * @return
	 */
	public static EVAttributes evAttributes(String businessCategory, String jurisdictionLocalityName, String jurisdictionStateOrProvinceName, String jurisdictionCountryName){
		return new EVAttributesImpl(businessCategory, jurisdictionLocalityName, jurisdictionStateOrProvinceName, jurisdictionCountryName);
	}
	
	/**
	 * Builder of PSD2 attributes
	 * @param idNCA
	 * @param nameNCA
	 * @param authNumber
	 * @param countryCode
	 * @param roles
	 * @return
	 */
	public static PSD2Attributes psd2Attributes(String idNCA, String nameNCA, String authNumber, String countryCode, List<String> roles){
		return new PSD2AttributesImpl(idNCA, nameNCA, authNumber, countryCode, roles);
	}
}
