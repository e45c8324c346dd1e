/*
 * Holds fixed pairs of an IANA private enterprise number and the name of the organization it is
 * registered to, both kept as strings and read through getters.
 */
package com.renmetia.cryptotoken.oid;

/**
 * IANA Private Enterprise Numbers with the names of the organizations they are registered to.
 */
public class IANACode {
	
	/**
	 * Each constant is built once at class load and has no setters, so its code and name never
	 * change.
	 */
	public static final IANACode ANF_ES = new IANACode("18332", "Example Trust Alpha");
	public static final IANACode ANF_EC = new IANACode("37442", "Example Trust Beta");
	public static final IANACode ANF_MT = new IANACode("18339", "Example Trust Gamma");
	public static final IANACode ANF_PE = new IANACode("18333", "Example Trust Delta");
	public static final IANACode ANF_GB = new IANACode("48418", "Example Trust Epsilon");
	public static final IANACode ANF_US = new IANACode("48452", "Example Trust Zeta");
	public static final IANACode ANF_PA = new IANACode("48464", "Example Trust Eta");
	public static final IANACode ANF_CL = new IANACode("48489", "Example Trust Theta");
	public static final IANACode ANF_SL = new IANACode("49201", "Example Trust Iota");
	
	private String ianaCode;
	private String name;
	
	/**
	 * Neither argument is checked, so a null code or name is stored as given.
	 */
	public IANACode(String ianaCode, String name) {
		this.ianaCode = ianaCode;
		this.name = name;
	}
	
	public String getIanaCode() {
		return ianaCode;
	}
	
	public String getName() {
		return name;
	}

}
