/*
 * Static helpers that turn encoded bytes into X509Certificate objects through a new X.509
 * CertificateFactory on each call. fromPEM and fromDER share one body because that factory's
 * generateCertificate reads either DER or Base64 text between BEGIN and END lines. fromPKCS7 reads
 * a certificate path instead, and any failure surfaces as CertificateException.
 */
package com.renmetia.centralizados.converters;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;

public class CertConverter {

	private CertConverter() {
	}

	public static X509Certificate fromPEM(byte[] data) throws CertificateException {
		return (X509Certificate) factory().generateCertificate(new ByteArrayInputStream(data));
	}

	public static X509Certificate fromDER(byte[] data) throws CertificateException {
		return (X509Certificate) factory().generateCertificate(new ByteArrayInputStream(data));
	}

	/**
	 * Certificados de un PKCS#7 (DER, certs-only) en el orden en que vienen.
	 */
	public static X509Certificate[] fromPKCS7(byte[] data) throws CertificateException {
		List<? extends java.security.cert.Certificate> certs = factory()
				.generateCertPath(new ByteArrayInputStream(data), "PKCS7").getCertificates();
		// The zero-length array only fixes the element type; storing succeeds because an X.509
		// factory yields X509Certificate elements.
		return certs.toArray(new X509Certificate[0]);
	}

	/**
	 * Creating a fresh factory on each call means the static methods share no factory object
	 * between callers.
	 */
	private static CertificateFactory factory() throws CertificateException {
		return CertificateFactory.getInstance("X.509");
	}
}
