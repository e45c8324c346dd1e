/*
 * Exposes every certificate held by a TKManager as a DSS certificate source, with no serial or
 * alias filter. Both getters read from the manager, and failures are logged and swallowed.
 */
package com.renmetia.cryptotoken.sign.verifier.sources;

import com.renmetia.cryptotoken.log.Logger;
import com.renmetia.cryptotoken.tkmanager.TKManager;

import eu.europa.esig.dss.model.x509.CertificateToken;
import eu.europa.esig.dss.spi.x509.KeyStoreCertificateSource;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class TKManagerCertificateSource extends KeyStoreCertificateSource {
	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(TKManagerCertificateSource.class);

	private TKManager manager;

	public TKManagerCertificateSource(TKManager manager) {
		// The parent gets only a keystore type and password. The certificates come from the
		// manager in the overridden getters.
		super("JKS", "".toCharArray());
		this.manager = manager;
	}

	@Override
	public List<CertificateToken> getCertificates() {
		List<CertificateToken> certificateTokens = new ArrayList<>();
		try {
			Enumeration<String> aliases = manager.getAlias();
			// If the manager throws partway through, the tokens collected so far are returned.
			while (aliases.hasMoreElements()) {
				String alias = aliases.nextElement();
				X509Certificate cert = manager.getCertificate(alias);
				CertificateToken certToken = new CertificateToken(cert);
				certificateTokens.add(certToken);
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
			// Returns null, rather than throwing, when the alias is unknown or the manager fails.
			X509Certificate cert = manager.getCertificate(alias);
			certToken = new CertificateToken(cert);
		} catch (Exception e) {
			log.error(e);
		}
		return certToken;
	}
}
