// Stand-in for org.kamranzafar.otp.OTP (otp-java by Kamran Zafar), a TOTP/HOTP library that is not
// served from Maven Central. Only the member the project calls: generate(key, base, digits, "totp"),
// RFC 6238 (HMAC-SHA1, key and moving factor read as hex, dynamic truncation, left-padded with zeros).
package org.kamranzafar.otp;

import java.math.BigInteger;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class OTP {

	public static String generate(String key, String base, int digits, String type) {
		if (!"totp".equalsIgnoreCase(type)) {
			throw new IllegalArgumentException("unsupported otp type: " + type);
		}
		byte[] counter = hexToBytes(String.format("%16s", base).replace(' ', '0'));
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(hexToBytes(key), "RAW"));
			byte[] hash = mac.doFinal(counter);
			int offset = hash[hash.length - 1] & 0xf;
			int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16) | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
			String otp = BigInteger.valueOf(binary).mod(BigInteger.TEN.pow(digits)).toString();
			StringBuilder result = new StringBuilder(otp);
			while (result.length() < digits) {
				result.insert(0, '0');
			}
			return result.toString();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] hexToBytes(String hex) {
		byte[] bArray = new BigInteger("10" + hex, 16).toByteArray();
		byte[] ret = new byte[bArray.length - 1];
		System.arraycopy(bArray, 1, ret, 0, ret.length);
		return ret;
	}
}
