/*
 * Pads each part of a dotted version string to three digits so that plain string comparison orders
 * versions.
 */
package com.renmetia.autoupdate.client.model;

public interface NormalizeVersion {
	default String normalize(String version) {
		return normalizeVersion(version);
	}
	
	/**
	 * Example: "1.2" gives "001 002 " plus "000", so the result is "001.002.000". A non-numeric
	 * part throws NumberFormatException.
	 */
	static String normalizeVersion(String version) {
		StringBuilder sb = new StringBuilder();
		
		String[] split = version.split("\\.");
		
		for (String value: split) {
			sb.append(String.format("%03d", Integer.valueOf(value))).append(" ");
		}
		
		if (split.length == 1) {
			sb.append("000 000");
		}
		else if (split.length == 2) {
			sb.append("000");
		}
		
		return sb.toString().trim().replace(" ", ".");
	}
	
	default String toVersion(String normalized) {
		StringBuilder sb = new StringBuilder();
		
		String[] split = normalized.split("\\.");
		
		for (String value: split) {
			sb.append(Integer.valueOf(value)).append(" ");
		}
		
		return sb.toString().trim().replace(" ", ".");
	}
	
	/**
	 * True only if v1 is strictly newer. For "1.10" against "1.9", "001.010.000" is compared with
	 * "001.009.000", giving true.
	 */
	static boolean validate(String v1, String v2) {
		return normalizeVersion(v1).compareTo(normalizeVersion(v2)) > 0;
	}
}
