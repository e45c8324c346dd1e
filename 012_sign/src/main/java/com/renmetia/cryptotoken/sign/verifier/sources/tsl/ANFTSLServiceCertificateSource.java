/*
 * Acts as a trusted-list certificate source that answers each lookup first from an in-memory
 * CommonCertificateSource and, on a miss, from a remote TSL validation service reached by HTTP
 * POST. Every public lookup first calls refreshIfNeeded. After an hour, that method drops the
 * local certificates, the per-entity known flags and trust properties, and the TL info held by the
 * shared summary service. Certificates returned by the service are added to the local source, so
 * repeated lookups stay local until the next reset. The same HttpClient and RequestConfig are
 * handed to TLValidationSummaryService, which fetches TL and LOTL info from the same base URL.
 */
package com.renmetia.cryptotoken.sign.verifier.sources.tsl;

import com.renmetia.cryptotoken.sign.verifier.sources.ANFTrustedCertificateSource;
import com.renmetia.cryptotoken.sign.verifier.sources.tsl.model.GetCertificateBy;
import com.renmetia.cryptotoken.sign.verifier.sources.tsl.model.GetCertificateByResp;
import com.renmetia.cryptotoken.sign.verifier.sources.tsl.model.TrustPropertiesListJson;
import com.renmetia.oauth.json.JSONFactory;

import eu.europa.esig.dss.enumerations.CertificateSourceType;
import eu.europa.esig.dss.model.Digest;
import eu.europa.esig.dss.model.identifier.EntityIdentifier;
import eu.europa.esig.dss.model.tsl.TrustProperties;
import eu.europa.esig.dss.model.x509.CertificateToken;
import eu.europa.esig.dss.model.x509.X500PrincipalHelper;
import eu.europa.esig.dss.spi.tsl.TrustedListsCertificateSource;
import eu.europa.esig.dss.spi.x509.CommonCertificateSource;
import eu.europa.esig.dss.spi.x509.SignerIdentifier;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.net.ssl.SSLContext;

import org.apache.commons.io.IOUtils;
import org.apache.hc.client5.http.classic.HttpClient;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.config.ConnectionConfig;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.client5.http.ssl.DefaultClientTlsStrategy;
import org.apache.hc.client5.http.ssl.DefaultHostnameVerifier;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpException;
import org.apache.hc.core5.http.io.SocketConfig;
import org.apache.hc.core5.http.io.entity.ByteArrayEntity;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.ssl.SSLContextBuilder;
import org.apache.hc.core5.ssl.TrustStrategy;
import org.apache.hc.core5.util.Timeout;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.util.encoders.Hex;

public class ANFTSLServiceCertificateSource extends TrustedListsCertificateSource {

	private static final Logger log = LogManager.getLogger(ANFTSLServiceCertificateSource.class);

	private static final long serialVersionUID = 1L;
	
	private String url = "http://localhost:8091";
	
	private transient HttpClient client;
	
	private transient RequestConfig requestConfig;
	
	/**
	 * Milliseconds. The no-arg constructor applies it to the connect, socket, connection-request
	 * and response timeouts.
	 */
	private static final int DEFAULT_TIMEOUT = 3000;

	/**
	 * Fallback consulted by isKnown only when the service answers with a status other than 200 or
	 * the call fails.
	 */
	private ANFTrustedCertificateSource trustedCertificateSource = new ANFTrustedCertificateSource();

	/**
	 * Local cache of certificates. It is replaced by an empty one on each refresh, and
	 * certificates obtained from the service are added here.
	 */
	private CommonCertificateSource source = new CommonCertificateSource();
	
	private TLValidationSummaryService summary;
	
	/**
	 * Trust properties per certificate entity, filled only from successful trust-service responses
	 * and cleared on refresh.
	 */
	private Map<EntityIdentifier, List<TrustProperties>> trustPropertiesByEntity = new HashMap<EntityIdentifier, List<TrustProperties>>();
	
	/**
	 * Memoized isKnown results per entity key, both true and false, so a certificate is sent to
	 * the service at most once per refresh period.
	 */
	private Map<EntityIdentifier, Boolean> knownFlagMap = new HashMap<>();
	
	/**
	 * Starts at construction time, so the first reset happens one updateInterval after the source
	 * is created.
	 */
	private long lastUpdate = System.currentTimeMillis();
	
	private long updateInterval = TimeUnit.HOURS.toMillis(1);
	
	private transient CertificateFactory certificateFactory;
	
	private boolean trustedFinalCert = false;

	/**
	 * Results of subject lookups keyed by the issuer name sent to the service. refreshIfNeeded
	 * does not clear it, so entries stay for the life of the object.
	 */
	private Map<String, Set<CertificateToken>> tokensCache = new TreeMap<>();
	
	public ANFTSLServiceCertificateSource() {
		this(DEFAULT_TIMEOUT);
	}

	public ANFTSLServiceCertificateSource(int timeout) {
		this(findServiceUrl(), timeout);
	}

	/**
	 * The environment variable is checked first. The system property of the same name is used only
	 * when that variable is unset, and its default applies when neither is set.
	 */
	private static String findServiceUrl() {
		String url = System.getenv("tsl.service.url");
		if(url == null) {
			url = System.getProperty("tsl.service.url", "https://tsl-validation.example");
		}
		return url;
	}

	public ANFTSLServiceCertificateSource(String url, int timeout) {
		super();
		this.url = url;
        try {

            SSLContext sslContext = SSLContextBuilder
            		.create()
            		.loadTrustMaterial((TrustStrategy) null)
            		.build();

            final DefaultClientTlsStrategy tlsStrategy = new DefaultClientTlsStrategy(sslContext, new DefaultHostnameVerifier());

            final PoolingHttpClientConnectionManager connectionManager = PoolingHttpClientConnectionManagerBuilder.create()
                .setTlsSocketStrategy(tlsStrategy)
                .build();
            
            // creamos el client de apache, si es posible usando el connectionManager custom
            client = HttpClients
            		.custom()
            		.setConnectionManager(connectionManager)
            		.build();

            // The same timeout value bounds both the wait for a pooled connection and the wait for
            // the response.
            requestConfig = RequestConfig.custom()
            		.setConnectionRequestTimeout(Timeout.ofMilliseconds(timeout))
            		.setResponseTimeout(Timeout.ofMilliseconds(timeout))
            		.build();

            // Connect and socket timeouts go on the pool manager used by the client built below.
            ConnectionConfig connectionConfig = ConnectionConfig
            		.custom()
            		.setConnectTimeout(timeout, TimeUnit.MILLISECONDS)
            		.setSocketTimeout(timeout, TimeUnit.MILLISECONDS)
            		.build();
            
            SocketConfig socketConfig = SocketConfig.custom().setSoTimeout(timeout, TimeUnit.MILLISECONDS).build();

            PoolingHttpClientConnectionManager poolingHttpClientConnectionManager = PoolingHttpClientConnectionManagerBuilder.create()
                .setDefaultConnectionConfig(connectionConfig)
                .setDefaultSocketConfig(socketConfig)
                .build(); 
            
            // This client uses the pool with the timeouts above, and it is shared together with
            // requestConfig with the summary service.
            client =  HttpClientBuilder.create()
            		.setConnectionManager(poolingHttpClientConnectionManager)
            		.setDefaultRequestConfig(requestConfig)
            		.build();
            
            summary = new TLValidationSummaryService(url, client, requestConfig);
            
	    } catch (KeyManagementException | NoSuchAlgorithmException | KeyStoreException e) {
	    	// Failure to build the TLS context makes construction fail outright.
	    	throw new RuntimeException(e);
	    }
		try {
			// se crea el certificateFactory una unica vez y se usa ya para siempre, ahorrando instanciaciones
			certificateFactory = CertificateFactory.getInstance("X509", "BC");
		} catch (CertificateException | NoSuchProviderException e) {
			// On failure only a log entry is written and certificateFactory stays null.
			log.error(e);
		}
	}

	/**
	 * Si se pone a true, el propio certificado final tambien se comprueba contra la fuente local
	 * y el servicio de TSL trusted list. Si se pone a false, un certificado que no sea autoridad
	 * certificadora ( CA:TRUE no presente ) nunca se considera trusted.
	 * 
	 * @param trustedFinalCert true para comprobar tambien los certificados finales contra la trusted list.
	 */
	public void setTrustedFinalCert(boolean trustedFinalCert) {
		this.trustedFinalCert = trustedFinalCert;
	}
	
	public boolean isTrustedFinalCert() {
		return trustedFinalCert;
	}

	/**
	 * Synchronized so concurrent callers trigger one reset per expiry, with lastUpdate moved
	 * forward before the caches are replaced. Example: with the one-hour interval, a call
	 * 3,600,001 ms after lastUpdate resets, while a call at exactly 3,600,000 ms does not.
	 */
	private synchronized void refreshIfNeeded() {
		if (System.currentTimeMillis() - lastUpdate > updateInterval) {
			log.info("refresh needed, last update: {}", new Date(lastUpdate));
			lastUpdate = System.currentTimeMillis();
			knownFlagMap = new HashMap<>();
			trustPropertiesByEntity = new HashMap<>();
			source = new CommonCertificateSource();
			summary.refresh();
		}
	}

	/**
	 * Alias for isKnown, with the same end-entity rule and caching.
	 */
	public boolean isTrusted(CertificateToken token) {
		return isKnown(token);
	}

	@Override
	public synchronized boolean isKnown(CertificateToken token) {
		
		// getBasicConstraints returns -1 for a certificate that is not a CA. With trustedFinalCert
		// off, such certificates are rejected before any cache or network access, and nothing is
		// stored for them.
		if (!trustedFinalCert) {
			if (token.getCertificate().getBasicConstraints() == -1) {
				return false;
			}
		}
		
		refreshIfNeeded();
		Boolean known = knownFlagMap.get(token.getEntityKey());
		if (known != null) {
			return known;
		}
		// Order of checks: memo map, local source, remote service, then the fallback source
		// through the error handler.
		boolean found = source.isKnown(token);
		if (!found) {
			found = checkCertificate(
					token, 
					"/validate/tsl/known",
					e -> trustedCertificateSource.isKnown(token));
			if (found) {
				// Only positive service answers add the certificate locally. Negative ones are
				// remembered only in knownFlagMap.
				source.addCertificate(token);
			}
		}
		
		knownFlagMap.put(token.getEntityKey(), found);
		log.debug("known:{}: {}", found, token.getSubject().getPrincipal().getName());
		return found;
	}

	/**
	 * Counts only certificates held locally, after a possible reset. It never queries the service.
	 */
	public int getNumberOfCertificates() {
		refreshIfNeeded();
		return source.getNumberOfCertificates();
	}

	/**
	 * Posts the lookup criteria as JSON and turns each Base64 DER entry of the response into a
	 * CertificateToken. A non-200 status gives an empty set. A response flagged unsuccessful, a
	 * parse error or a transport error is caught below and also gives an empty set, so callers
	 * never receive null.
	 */
	private Set<CertificateToken> getCertificateBy(GetCertificateBy jsonRequest) {
		
		String uri = "/tsl/validate/certby";
		
		try {
			String json = JSONFactory.buildJSON(jsonRequest, "request");
			HttpPost request = new HttpPost(url + uri);
			request.setEntity(new StringEntity(json, StandardCharsets.UTF_8));
			request.setConfig(requestConfig);
			log.info("getCertificateBy {} {}", uri, json);
			return client.execute(request, httpResp -> {
				Set<CertificateToken> tokens = new HashSet<>();
				int statusCode = httpResp.getCode();
				if (statusCode != 200) {
					return tokens;
				}
				byte[] content = IOUtils.toByteArray(httpResp.getEntity().getContent());
				GetCertificateByResp resp = JSONFactory.buildObject(content, "response", GetCertificateByResp.class);
				if (!resp.isSuccess()) {
					// Thrown from inside the handler, so it reaches the outer catch and the method
					// returns an empty set.
					throw new HttpException(resp.getError());
				}
				
				if (resp.getCertList() != null) {
					for (String cert : resp.getCertList()) {
						byte[] decode = Base64.getDecoder().decode(cert);
						try {
							tokens.add(new CertificateToken((((X509Certificate) certificateFactory
									.generateCertificate(new ByteArrayInputStream(decode))))));
						} catch (CertificateException e1) {
							// One bad entry discards the whole response, because the exception
							// leaves the handler.
							throw new IOException(e1);
						}
					}
				}
				return tokens;
			});
		} catch (Exception e) {
			log.warn("tsl service error get by {}: {}", jsonRequest.getMethod(), e.getMessage());
			return new HashSet<>();
		}
	}

	@Override
	public Set<CertificateToken> getBySignerIdentifier(SignerIdentifier signerIdentifier) {
		refreshIfNeeded();
		// Unlike the other lookups, the first attempt goes to the parent class lookup rather than
		// the local source. A miss falls back to the service.
		Set<CertificateToken> tokens = super.getBySignerIdentifier(signerIdentifier);
		if (tokens == null || tokens.isEmpty()) {
			tokens = getCertificateBy(new GetCertificateBy(signerIdentifier));
			// Service results are stored locally. An empty set adds nothing, so the same miss is
			// asked of the service again next time.
			addCertificates(tokens);
		}
		log.debug("byid: {}: {}", tokens.size(), signerIdentifier.getSerialNumber());
		return tokens;
	}

	@Override
	public Set<CertificateToken> getByCertificateDigest(Digest digest) {
		refreshIfNeeded();
		Set<CertificateToken> tokens = source.getByCertificateDigest(digest);
		if (tokens == null || tokens.isEmpty()) {
			tokens = getCertificateBy(new GetCertificateBy(digest));
			addCertificates(tokens);
		}
		log.debug("bydigest: {}: {}", tokens.size(), digest.getHexValue());
		return tokens;
	}

	@Override
	public Set<CertificateToken> getByPublicKey(PublicKey publicKey) {
		refreshIfNeeded();
		Set<CertificateToken> tokens = source.getByPublicKey(publicKey);
		if (tokens == null || tokens.isEmpty()) {
			tokens = getCertificateBy(new GetCertificateBy(publicKey));
			addCertificates(tokens);
		}
		try {
			// The SHA-1 fingerprint of the key is computed only for the debug message.
			if (log.isDebugEnabled()) {
				log.debug("bykey: {}: {}", tokens.size(), Hex.toHexString(MessageDigest.getInstance("SHA1").digest(publicKey.getEncoded())));
			}
		} catch (NoSuchAlgorithmException e) {
			log.warn("digest alg error: {}", e.getMessage());
		}
		return tokens;
	}

	@Override
	public Set<CertificateToken> getBySki(byte[] ski) {
		refreshIfNeeded();
		Set<CertificateToken> tokens = source.getBySki(ski);
		if (tokens == null || tokens.isEmpty()) {
			tokens = getCertificateBy(new GetCertificateBy(ski));
			addCertificates(tokens);
		}
		if (log.isDebugEnabled()) {
			log.debug("byski: {}: {}", tokens.size(), Hex.toHexString(ski));
		}
		
		return tokens;
	}

	@Override
	public synchronized Set<CertificateToken> getBySubject(X500PrincipalHelper subject) {
		refreshIfNeeded();

		Set<CertificateToken> tokens = source.getBySubject(subject);
		if ((tokens == null) || tokens.isEmpty()) {

			// The subject principal is wrapped as the issuer-name criterion, and that issuer name
			// is the key used in tokensCache.
			GetCertificateBy issuerName = new GetCertificateBy(subject.getPrincipal());

			tokens = tokensCache.get(issuerName.getIssuerName());

			// Only non-empty service results are cached, so a subject the service does not know is
			// queried again on each miss. Example: a first call for a name returns two
			// certificates, which go into tokensCache and the local source. After an hourly reset
			// the local source is empty, but tokensCache still answers without a request.
			if (tokens == null) {
				tokens = getCertificateBy(issuerName);
				if (tokens != null && !tokens.isEmpty()) {
					tokensCache.put(issuerName.getIssuerName(), tokens);
				}
			}

			if (tokens != null) {
				addCertificates(tokens);
			}
		}
		
		log.debug("bysubject: {}: {}", (tokens != null ? tokens.size() : null), subject.getPrincipal().getName());
		
		return tokens;
	}

	private void addCertificates(Set<CertificateToken> tokens) {
		tokens.forEach(this::addCertificate);
	}

	/**
	 * Stores in the local cache only and returns the same token.
	 */
	public CertificateToken addCertificate(CertificateToken certificate) {
		source.addCertificate(certificate);
		return certificate;
	}

	@Override
	public List<CertificateToken> getCertificates() {
		refreshIfNeeded();
		// Lists only the locally cached certificates; nothing is fetched.
		return source.getCertificates();
	}

	public CertificateSourceType getCertificateSourceType() {
		return CertificateSourceType.TRUSTED_LIST;
	}

	/**
	 * Posts the DER encoding of the certificate to the given path, and status 200 means yes. Any
	 * other status calls the handler with null, and an exception calls it with that exception, so
	 * the caller decides the result of a negative or failed check.
	 */
	private boolean checkCertificate(
			CertificateToken certificateToken, 
			String uri, 
			Predicate<Exception> errorHandler) {
		
		boolean ok = false;
		try {
			log.info("checkCertificate {} {}", uri, certificateToken.getSubject().getPrettyPrintRFC2253());
			
			HttpPost request = new HttpPost(url + uri);
			request.setEntity(new ByteArrayEntity(certificateToken.getCertificate().getEncoded(), ContentType.DEFAULT_BINARY));
			request.setConfig(requestConfig);
			
			ok = client.execute(request, httpResp -> httpResp.getCode() == 200);
			if (!ok) {
				// utilizamos el controlador de errores para determinar el resultado
				ok = errorHandler.test(null);
			}
		} catch (Exception e) {
			log.warn("tsl service error cert {}: {}", certificateToken.getSerialNumber(), e.getMessage());
			if (errorHandler != null) {
				ok = errorHandler.test(e);
			}
		}
		log.info("{}: {}: {}", uri, ok, certificateToken.getSubject().getPrincipal());
		return ok;
	}
	
	@Override
	public synchronized List<TrustProperties> getTrustServices(CertificateToken token) {
		
		refreshIfNeeded();
		
		// Cached lists are returned as they are. A miss asks the service, and only a 200 answer is
		// cached, through addCertificateLocal inside the response handler.
		List<TrustProperties> trustProperties = trustPropertiesByEntity.get(token.getEntityKey());
		if (trustProperties == null) {
			try {
				HttpPost request = new HttpPost(url + "/validate/tsl/trust-service");
				request.setEntity(new ByteArrayEntity(token.getCertificate().getEncoded(), ContentType.DEFAULT_BINARY));
				request.setConfig(requestConfig);
				trustProperties = client.execute(request, httpResp -> {
					int statusCode = httpResp.getCode();
					if (statusCode == 200) {
						String json = new String(IOUtils.toByteArray(httpResp.getEntity().getContent()));
						TrustPropertiesListJson list = TrustPropertiesListJson.fromJson(json);
						List<TrustProperties> props = list.toList();
						addCertificateLocal(token, props);
						return props;
					}
					// Returning null here makes the method fall back to the parent class below.
					return null;
				});
			} catch (CertificateEncodingException | UnsupportedOperationException | IOException e) {
				log.warn("error trust service cert {} error: {}", token.getSerialNumber(), e.getMessage());
			}
			if (trustProperties == null) {
				// Fallback results are not cached, so the next call for the same certificate asks
				// the service again.
				trustProperties = super.getTrustServices(token);
			}
		}
		
		log.debug("trustservices: {}: {}", trustProperties.size(), token.getSubject().getPrincipal().getName());
		
		return trustProperties;
	}

	/**
	 * Adds the certificate to the local source and merges the properties into its entity's list,
	 * skipping entries already present by equals.
	 */
	private void addCertificateLocal(CertificateToken certificateToken, List<TrustProperties> trustPropertiesList) {
		source.addCertificate(certificateToken);
		EntityIdentifier entityKey = certificateToken.getEntityKey();
		List<TrustProperties> list = trustPropertiesByEntity.computeIfAbsent(entityKey, k -> new ArrayList<>());
		for (TrustProperties trustProperties : trustPropertiesList) {
			if (!list.contains(trustProperties)) {
				list.add(trustProperties);
			}
		}
	}

	@Override
	public TLValidationSummaryService getSummary() {
		refreshIfNeeded();
		return summary;
	}
	
}
