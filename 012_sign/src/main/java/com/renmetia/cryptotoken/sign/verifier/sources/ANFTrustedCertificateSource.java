/*
 * Builds a trust store that is filled once, at construction, with every certificate the shared
 * resource handler iterates. It reports itself as a TRUSTED_STORE source, and trust checks are
 * left to the parent's lookup.
 */
package com.renmetia.cryptotoken.sign.verifier.sources;

import com.renmetia.trust.certs.CertResourceHandler;

import eu.europa.esig.dss.enumerations.CertificateSourceType;
import eu.europa.esig.dss.model.x509.CertificateToken;
import eu.europa.esig.dss.spi.x509.CommonTrustedCertificateSource;

/**
 * Implementación de las fuente de certificados de confianza obtenidos desde el
 * gestor de recursos de certificados.
 */
public class ANFTrustedCertificateSource extends CommonTrustedCertificateSource {
	private static final long serialVersionUID = 1L;

	public ANFTrustedCertificateSource() {
		super();
		// Loading happens in the constructor, so each new instance walks the handler's
		// certificates again.
		CertResourceHandler certHandler = CertResourceHandler.getHandler();
		certHandler.forEachCert(cert->{
			CertificateToken token = new CertificateToken(cert);
			addCertificate(token);
		});
	}

	@Override
	public CertificateSourceType getCertificateSourceType() {
		return CertificateSourceType.TRUSTED_STORE;
	}

	@Override
	public boolean isTrusted(CertificateToken certificateToken) {
		boolean trusted = super.isTrusted(certificateToken);
		return trusted;
	}
}
