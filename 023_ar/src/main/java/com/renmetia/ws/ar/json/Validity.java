/*
 * Pairs each certificate validity option with a year count and a day count, and finds an option by
 * its day count.
 */
package com.renmetia.ws.ar.json;

/**
 * Constants to express the validity of issued certificates
 */
public enum Validity {

	/** 
	 * One year of validity 
	 */
	ONE_YEAR_VALIDITY (1, 365),

    /** 
     * Two years of validity 
     */
	TWO_YEARS_VALIDITY (2, 2*365), 

    /** 
     * Three years of validity  
     */
	THREE_YEARS_VALIDITY (3, 3*365),

	FOUR_YEARS_VALIDITY (4, 4*365),
	
	FIVE_YEARS_VALIDITY (5, 1820),
	
    /**
     * Validities shorter than a year carry 0 years.
     */
    CERT_VALIDITY_DAYS_SHORT (0, 15),
    
	CERT_VALIDITY_ONE_DAY   (0, 1),   
	CERT_VALIDITY_TWO_DAYS  (0, 2),
	CERT_VALIDITY_THREE_DAYS(0, 3);
	
	private int days;
	private int years;

	Validity( int years, int days) {
		this.years = years;
		this.days = days;
	}

	public int days() {return days;}

	public int years() {return years;}

	/**
	 * For example, 730 matches TWO_YEARS_VALIDITY, but is false when only ONE_YEAR_VALIDITY is
	 * passed.
	 */
	public static boolean validDays (int validity, Validity...values) {
		return days (Integer.valueOf(validity), values) != null;
	}

	/**
	 * Returns the first listed constant with equal days; a null or empty list searches all
	 * constants, and a null validity throws on unboxing.
	 */
	public static Validity days (Integer validity, Validity...values) {
		if( values==null || values.length==0) values = Validity.values ();
		for (Validity v : values) if (v.days == validity ) return v;
		return null;
	}


}
