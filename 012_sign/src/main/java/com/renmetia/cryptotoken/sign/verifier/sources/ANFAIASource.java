/*
 * Fetches issuer certificates through the Authority Information Access extension, downloading them
 * with the HTTP loader given at construction. Before any CA issuers URL is used, those on one
 * provider's download path are rewritten to a different host.
 */
package com.renmetia.cryptotoken.sign.verifier.sources;

import eu.europa.esig.dss.model.x509.CertificateToken;
import eu.europa.esig.dss.service.http.commons.CommonsDataLoader;
import eu.europa.esig.dss.spi.x509.aia.DefaultAIASource;

import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Implementación de la fuente AIA con soporte para renombre de host.
 */
public class ANFAIASource extends DefaultAIASource {
	private static final long serialVersionUID = 1L;

	public final static Logger LOG = LogManager.getLogger(ANFAIASource.class);

	/**
	 * Constructor.
	 * 
	 * @param dataLoader El cliente HTTP a utilizar.
	 */
	public ANFAIASource(CommonsDataLoader dataLoader) {
		// The loader is set through the parent's setter, so the inherited download logic uses it.
		setDataLoader(dataLoader);		
	}
	
	@Override
	protected List<String> getCAIssuersUrls(CertificateToken certificateToken) {
		return super.getCAIssuersUrls(certificateToken).stream().map(url -> {
			// The www-prefixed form must be rewritten first. The second pattern is a substring of
			// it and would otherwise leave the www prefix in front of the new host.
			url = url.replace("www.trustprovider.example/es/certificates_download/", "crl.trustprovider.example/certificates_download/");
			url = url.replace("trustprovider.example/es/certificates_download/", "crl.trustprovider.example/certificates_download/");
			return url;
		}).toList();
	}
	
	@Override
	public Set<CertificateToken> getCertificatesByAIA(CertificateToken certificateToken) {
		return super.getCertificatesByAIA(certificateToken);
	}

}
