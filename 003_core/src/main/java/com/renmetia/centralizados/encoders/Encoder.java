/*
 * Static Base64 encoding and decoding chosen by EncodeType; any other constant throws
 * IllegalArgumentException, and a null type fails at the switch.
 */
package com.renmetia.centralizados.encoders;

import com.renmetia.centralizados.enums.EncodeType;

import java.util.Base64;

public class Encoder {

	private Encoder() {
	}

	public static String encode(byte[] data, EncodeType type) {
		switch (type) {
		case BASE64:
			return Base64.getEncoder().encodeToString(data);
		default:
			throw new IllegalArgumentException("encode type " + type);
		}
	}

	public static byte[] decode(String data, EncodeType type) {
		switch (type) {
		case BASE64:
			// The basic decoder rejects line breaks and URL-alphabet characters, throwing
			// IllegalArgumentException.
			return Base64.getDecoder().decode(data);
		default:
			throw new IllegalArgumentException("encode type " + type);
		}
	}
}
