/*
 * Exposes signing certificates from a token manager as a DSS certificate source, limited to one
 * card serial and optionally to a single alias. Both getters read from the manager rather than
 * from the parent keystore. Exceptions are logged and swallowed, so callers get a partial list or
 * a null token instead of an error.
 */
package com.renmetia.cryptotoken.sign.verifier.sources;

import com.renmetia.cryptotoken.api.sign.ANFSignatureToken;
import com.renmetia.cryptotoken.log.Logger;

import eu.europa.esig.dss.model.x509.CertificateToken;
import eu.europa.esig.dss.spi.x509.KeyStoreCertificateSource;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * Implementación de la fuente de certificados proveniente de un gestor de
 * tokens
 */
public class ANFTokenCertificateSource extends KeyStoreCertificateSource {
	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(ANFTokenCertificateSource.class);

	private ANFSignatureToken manager;
	private String serial;
	private String alias;

	public ANFTokenCertificateSource(ANFSignatureToken manager, String serial, String alias) {
		// The parent gets only a keystore type and password. The overridden getters below do not
		// use that keystore.
		super("JKS", "".toCharArray());
		this.manager = manager;
		this.serial = serial;
		this.alias = alias;
	}

	/**
	 * Fuente de certificados filtrado por serial de tarjeta.
	 * 
	 * @param manager El gestor de tokens.
	 * @param serial  El número de serie de la tarjeta.
	 */
	public ANFTokenCertificateSource(ANFSignatureToken manager, String serial) {
		// A null alias makes getCertificates list every signing alias of the serial.
		this(manager, serial, null);
	}

	@Override
	public List<CertificateToken> getCertificates() {
		List<CertificateToken> certificateTokens = new ArrayList<>();
		try {
			if (this.alias != null) {
				// With an alias set, the list has exactly one element, and it is null when the
				// lookup failed inside getCertificate.
				certificateTokens.add(getCertificate(this.alias));
			} else {
				Enumeration<String> aliases = manager.getSignAlias(serial);
				// If the manager throws partway through, the certificates gathered so far are
				// still returned.
				while (aliases.hasMoreElements()) {
					String alias = aliases.nextElement();
					X509Certificate cert = manager.getSignCertificate(serial, alias);
					CertificateToken certToken = new CertificateToken(cert);
					certificateTokens.add(certToken);
				}
			}
		} catch (Exception e) {
			log.error(e);
		}
		return certificateTokens;
	}

	@Override
	public CertificateToken getCertificate(String alias) {
		CertificateToken certToken = null;
		try {
			// Always uses the serial fixed at construction, and the alias argument rather than the
			// field.
			X509Certificate cert = manager.getSignCertificate(serial, alias);
			certToken = new CertificateToken(cert);
		} catch (Exception e) {
			log.error(e);
		}
		return certToken;
	}

}
