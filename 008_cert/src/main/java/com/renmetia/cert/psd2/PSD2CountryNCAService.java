/*
 * Loads a country-to-NCA lookup from the nca-psd2 resource bundle once, when the class
 * initialises, and serves it through one shared instance.
 */
package com.renmetia.cert.psd2;

import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;

public class PSD2CountryNCAService {
	
	private static final PSD2CountryNCAService instance = new PSD2CountryNCAService();
	
	
	/**
	 * Keyed by country with case-sensitive natural ordering, so only one NCA per country is kept.
	 */
	private Map<String, Psd2NCAInfo> ncaMap = new TreeMap<>();
	
	private PSD2CountryNCAService() {
		
		final ResourceBundle bundle = ResourceBundle.getBundle("com.renmetia.cert.psd2.nca-psd2", Locale.getDefault(), PSD2CountryNCAService.class.getClassLoader());
		final Enumeration<String> keys = bundle.getKeys();
		
		// Keys have the form "<country>-<NCA id>", values hold the NCA name
		while(keys.hasMoreElements()) {
			String key = keys.nextElement();
			// A key such as "XX-ABC" yields country XX and NCA id ABC. Keys with no dash or more
			// than one dash are skipped.
			String [] keySplit = key.split("-");
			
			if(keySplit.length == 2) {
				
				String country = keySplit[0];
				String idNCA = keySplit[1];
				String nameNCA = bundle.getString(key);
				
				// If two keys share a country, the entry read later replaces the earlier one.
				ncaMap.put(country, new Psd2NCAInfo(country, idNCA, nameNCA));
				
			}
			
		
		}
		
		
	}

	/**
	 * Builds a separate instance, which only exercises the bundle loading.
	 */
	public static void main(String[] args) {
		
		new PSD2CountryNCAService();
		
	
	}

	/**
	 * Returns null for a country with no entry.
	 */
	public  Psd2NCAInfo getNCA(String country) {
		return ncaMap.get(country);
	}
	
	public static PSD2CountryNCAService get() {
		return instance;
	}

}
