/*
 * Looks up OCSP revocation status online and reuses the last token for up to five minutes when the
 * same certificate is asked for again. The cache holds a single entry, keyed by the certificate's
 * signature bytes, and every access runs under a lock on that map. The overload that takes
 * alternative URLs skips the cache and only adds logging around the parent call.
 */
package com.renmetia.cryptotoken.sign.verifier.sources;

import eu.europa.esig.dss.model.x509.CertificateToken;
import eu.europa.esig.dss.service.ocsp.OnlineOCSPSource;
import eu.europa.esig.dss.spi.client.http.DataLoader;
import eu.europa.esig.dss.spi.x509.revocation.ocsp.OCSPToken;

import java.util.Base64;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Extensión de la clase OCSP Online source de DSS
 * que reutiliza durante cinco minutos el último OCSPToken obtenido.
 */
public class ANFOnlineOCSPSource extends OnlineOCSPSource {

	private static final long serialVersionUID = 1L;
	private static final Logger log = LogManager.getLogger(ANFOnlineOCSPSource.class);
	
	/**
	 * Key is the Base64 of the certificate signature. Because every lookup clears the map before
	 * storing, it never holds more than one entry.
	 */
	private Map<String, OCSPToken> cachedOCSPTokens = new TreeMap<String, OCSPToken>();
	
	public ANFOnlineOCSPSource() {
		super();
	}

	public ANFOnlineOCSPSource(DataLoader dataLoader) {
		super(dataLoader);
	}

	/* Devolver un token cacheado si tiene menos de 5 minutos de antiguedad */
	@Override
	public OCSPToken getRevocationToken(CertificateToken certificateToken, CertificateToken issuerCertificateToken) {
		// Start time is kept as a double, so the elapsed value logged below is fractional
		// milliseconds.
		double t1 = System.nanoTime();
		log.debug("get revocation token of {} with ID {}", certificateToken.getSubject().getPrincipal(), certificateToken.getDSSId().asXmlId());
		String key = Base64.getEncoder().encodeToString(certificateToken.getSignature());
		// The lock is held during the online request as well, so concurrent callers wait for each
		// other's network round trip.
		synchronized (cachedOCSPTokens) {
			// The entry is read before the clear, so a repeat request for the same certificate
			// keeps it. A request for a different certificate drops the previous one.
			OCSPToken revocationToken = cachedOCSPTokens.get(key);
			//enforce no extra cached items
			cachedOCSPTokens.clear();
			/* cache OCSPTokens during five minutes */
			Calendar cal = Calendar.getInstance();
			// The cutoff is five minutes ago. For a call at 10:07 the cutoff is 10:02, so a token
			// created at 10:01 is fetched again and one created at 10:03 is reused.
			cal.add(Calendar.MINUTE, -5);
			if (revocationToken==null || revocationToken.getCreationDate().before(cal.getTime())) {
				revocationToken = super.getRevocationToken(certificateToken, issuerCertificateToken);
			}
			// A null result is stored too. On the next call get returns null, so a new fetch is
			// made.
			cachedOCSPTokens.put(key, revocationToken);
			if (revocationToken==null) {
				log.debug("null revocation token");
			} else {
				log.info("revocation token time: {}", revocationToken.getThisUpdate());
			}			
			log.info("ocsp in {} ms", (System.nanoTime()-t1)/1000000);
			return revocationToken;
		}
	}

	@Override
	public OCSPToken getRevocationToken(CertificateToken certificateToken, CertificateToken issuerCertificateToken, List<String> alternativeUrls) {
		log.debug("get revocation token of {} with issuer {}, urls: {}",
				certificateToken.getSubject().getPrincipal(),
				issuerCertificateToken.getSubject().getPrincipal(),
				alternativeUrls);
		// Result is not cached here, so each call reaches the parent.
		OCSPToken revocationToken = super.getRevocationToken(certificateToken, issuerCertificateToken, alternativeUrls);
		if (revocationToken==null) {
			log.debug("null revocation token");
		}
		return revocationToken;
	}	
}
