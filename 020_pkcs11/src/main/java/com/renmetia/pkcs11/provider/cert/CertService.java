/*
 * Builds a certificate chain from a leaf. It repeatedly takes, from a list of candidate CA
 * certificates, the first one whose subject matches the current certificate's issuer and whose
 * public key verifies its signature.
 */
package com.renmetia.pkcs11.provider.cert;

import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.security.auth.x500.X500Principal;

public class CertService {

	public static Certificate[] buildChain(X509Certificate cert, List<X509Certificate> caCerts) {
		List<Certificate> certs = new ArrayList<>();
		certs.add(cert);
		X509Certificate cursor = cert;
		boolean findRoot = false;
		// Stops after adding a self-signed certificate, or once no candidate issues the current
		// one, so the chain may end short of a root.
		while (!findRoot) {
			boolean found = false;
			for (X509Certificate ca : caCerts) {
				if (checkIssuer(ca, cursor)) {
					certs.add(ca);
					cursor = ca;
					found = true;
					break;
				}
			}
			if (!found) {
				break;
			}
			findRoot = isSelfSigned(cursor);
		}
		return certs.toArray(new Certificate[0]);
	}

	public static boolean isSelfSigned(X509Certificate cur) {
		return cur.getSubjectX500Principal().equals(cur.getIssuerX500Principal());
	}

	/**
	 * The cheap name comparison runs first; any exception from verify, such as a bad signature,
	 * counts as not the issuer.
	 */
	public static boolean checkIssuer(X509Certificate issuer, X509Certificate uploaded) {
		X500Principal subjectDN = issuer.getSubjectX500Principal();
		X500Principal issuerDN = uploaded.getIssuerX500Principal();
		if (!subjectDN.equals(issuerDN)) {
			return false;
		}
		PublicKey pubKey = issuer.getPublicKey();
		try {
			uploaded.verify(pubKey);
		} catch (Exception e) {
			return false;
		}
		return true;
	}

}
