/*
 * Turns a certificate into a string: it takes the DER bytes, wraps them as PEM text if asked, and
 * passes the bytes to Encoder. Format and encoding arrive as enum constant names.
 */
package com.renmetia.centralizados.converters;

import com.renmetia.centralizados.encoders.Encoder;
import com.renmetia.centralizados.enums.CertFormat;
import com.renmetia.centralizados.enums.EncodeType;

import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Base64;

public class CertificateConverter {

	private CertificateConverter() {
	}

	/**
	 * Certificado en el formato (PEM o DER) y codificado con el tipo indicados por
	 * nombre.
	 */
	public static String to(X509Certificate cert, String encodeName, String formatName)
			throws CertificateEncodingException {
		byte[] data = cert.getEncoded();
		// valueOf throws IllegalArgumentException for an unknown name; DER leaves data as the raw
		// bytes.
		if (CertFormat.valueOf(formatName) == CertFormat.PEM) {
			// The MIME encoder splits the body into 64-character lines with no trailing separator,
			// hence the newline before END. For example, 1,000 bytes give 1,336 characters: 20
			// lines of 64 and one of 56.
			String pem = "-----BEGIN CERTIFICATE-----\n"
					+ Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(data)
					+ "\n-----END CERTIFICATE-----\n";
			data = pem.getBytes(StandardCharsets.US_ASCII);
		}
		// With PEM, the PEM text itself is Base64-encoded once more here.
		return Encoder.encode(data, EncodeType.valueOf(encodeName));
	}
}
