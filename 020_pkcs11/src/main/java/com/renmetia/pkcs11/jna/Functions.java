/*
 * Converts bytes to lowercase hex, two characters per byte; null gives null.
 */
package com.renmetia.pkcs11.jna;

public class Functions {

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	public static String toHexString(byte[] b) {
		if (b == null) {
			return null;
		}
		char[] out = new char[b.length * 2];
		for (int i = 0; i < b.length; i++) {
			// Masking after the shift drops sign extension, so byte 0xA5 gives 'a' then '5'.
			out[2 * i] = HEX[(b[i] >> 4) & 0xf];
			out[2 * i + 1] = HEX[b[i] & 0xf];
		}
		return new String(out);
	}
}
