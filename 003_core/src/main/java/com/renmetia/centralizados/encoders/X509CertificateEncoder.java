/*
 * Encodes a certificate array element by element into a String array of the same length and order.
 */
package com.renmetia.centralizados.encoders;

import com.renmetia.centralizados.enums.EncodeType;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

public class X509CertificateEncoder {

	private X509CertificateEncoder() {
	}

	/**
	 * Codifica cada certificado (DER) con el tipo indicado.
	 */
	public static String[] encode(X509Certificate[] certs, EncodeType type) throws CertificateEncodingException {
		String[] res = new String[certs.length];
		for (int i = 0; i < certs.length; i++) {
			// A null element or an encoding failure aborts the whole call, so no partial array is
			// returned.
			res[i] = Encoder.encode(certs[i].getEncoded(), type);
		}
		return res;
	}
}
