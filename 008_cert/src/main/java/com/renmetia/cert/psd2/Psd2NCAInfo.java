/*
 * Value object with no setters, holding the country code, NCA identifier and NCA name split from
 * one bundle entry.
 */
package com.renmetia.cert.psd2;

public class Psd2NCAInfo {
	
	private String country;
	private String idNCA;
	private String nameNCA;
	
	
	public Psd2NCAInfo(String country, String idNCA, String nameNCA) {
		
		this.country = country;
		this.idNCA = idNCA;
		this.nameNCA = nameNCA;
	}


	/**
	 * @return the country
	 */
	public String getCountry() {
		return country;
	}


	/**
	 * @return the idNCA
	 */
	public String getIdNCA() {
		return idNCA;
	}


	/**
	 * @return the nameNCA
	 */
	public String getNameNCA() {
		return nameNCA;
	}
	
	

}
