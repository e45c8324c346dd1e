package com.renmetia.cryptotoken.sign.verifier.sources.tsl;

import com.renmetia.cert.utils.CertUtils;
import com.renmetia.cryptotoken.log.Logger;

import eu.europa.esig.dss.alert.Alert;
import eu.europa.esig.dss.model.Digest;
import eu.europa.esig.dss.model.tsl.LOTLInfo;
import eu.europa.esig.dss.model.tsl.TLInfo;
import eu.europa.esig.dss.model.tsl.TrustProperties;
import eu.europa.esig.dss.model.x509.CertificateToken;
import eu.europa.esig.dss.model.x509.X500PrincipalHelper;
import eu.europa.esig.dss.service.http.commons.CommonsDataLoader;
import eu.europa.esig.dss.service.http.commons.FileCacheDataLoader;
import eu.europa.esig.dss.spi.tsl.TrustedListsCertificateSource;
import eu.europa.esig.dss.spi.x509.CommonCertificateSource;
import eu.europa.esig.dss.tsl.alerts.LOTLAlert;
import eu.europa.esig.dss.tsl.alerts.TLAlert;
import eu.europa.esig.dss.tsl.alerts.detections.LOTLLocationChangeDetection;
import eu.europa.esig.dss.tsl.alerts.detections.OJUrlChangeDetection;
import eu.europa.esig.dss.tsl.alerts.detections.TLExpirationDetection;
import eu.europa.esig.dss.tsl.alerts.detections.TLSignatureErrorDetection;
import eu.europa.esig.dss.tsl.cache.CacheCleaner;
import eu.europa.esig.dss.tsl.job.TLValidationJob;
import eu.europa.esig.dss.tsl.source.LOTLSource;
import eu.europa.esig.trustedlist.TrustedListFacade;
import eu.europa.esig.trustedlist.jaxb.tsl.InternationalNamesType;
import eu.europa.esig.trustedlist.jaxb.tsl.TSLSchemeInformationType;
import eu.europa.esig.trustedlist.jaxb.tsl.TrustStatusListType;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import lombok.Getter;

import org.apache.commons.io.FileUtils;

import org.bouncycastle.util.encoders.Hex;

/**
 * Lista de confianza que permite su uso con cache activa documental con filtro
 * por URLs para la participacion de TSLs.
 */
@Getter
public class ANFTSLCachedCertificateSource extends TrustedListsCertificateSource {

	private static final Logger log = Logger.getLogger(ANFTSLCachedCertificateSource.class);
	private static final long serialVersionUID = 1L;
	
	/** URL de la lista de listas de confianza (LOTL) de la UE */
	public static final String EU_URL = "https://ec.europa.eu/tools/lotl/eu-lotl.xml";
	
	/**
	 * Not serialized with the source, so it is null in a deserialized instance.
	 */
	private transient TLValidationJob validationJob;
	
	private BigInteger tslVersionIdentifier;
	private BigInteger tslSequenceNumber;
	private String tslType;
	private String id;
	private String name;
	private Calendar issueDate;
	private Calendar nextUpdate;
	
	private CommonsDataLoader commonsHttpDataLoader = new CommonsDataLoader();
	
	/** Directorio donde se cacheara documentalmente las TSLs */
	private File tmpCacheDir = new File(FileUtils.getTempDirectory(), "TSL-"+UUID.randomUUID().toString());
	
	/**
	 * Uses the EU LOTL and loads every TL.
	 */
	public ANFTSLCachedCertificateSource() {
		this(EU_URL, null);
	}
	
	/**
	 * Configura el job de validacion
	 * @param tslUrl URL firmada que contiene las caracteristicas de la autoridad
	 * @param tslFilter Metodo que filtra las TSLs a procesar.
	 */
	public ANFTSLCachedCertificateSource(String tslUrl, Predicate<String> tslFilter) {
	
		//Se monta la cadena de la UE
		LOTLSource europeanLOTL = new LOTLSource();
		europeanLOTL.setUrl(tslUrl);
		europeanLOTL.setCertificateSource(new CommonCertificateSource());
		// Lets the job follow LOTL pivots when validating its signing certificates.
		europeanLOTL.setPivotSupport(true);

		// With a null filter every TL pointed to by the LOTL is loaded.
		if (tslFilter!=null) {
			// tlPredicate permit an advance custom filtering process of TL to be loaded.
			// This is an optional param.
			europeanLOTL.setTlPredicate(pointer -> tslFilter.test(pointer.getTSLLocation()));
		}

		// ------------------------------------------------------------------
		// Validador
		// ------------------------------------------------------------------
		
		FileCacheDataLoader onlineFileLoader = new FileCacheDataLoader(commonsHttpDataLoader);
		// An expiration of zero means stored files are already stale, so every online refresh
		// downloads again instead of reusing the cache.
		onlineFileLoader.setCacheExpirationTime(0);
		
		// Created before it is handed to the loader. The random UUID gives each instance its own
		// directory.
		tmpCacheDir.mkdirs();
		
		onlineFileLoader.setFileCacheDirectory(tmpCacheDir);
		
		// ------------------------------------------------------------------
		// Limpiador de caches
		// ------------------------------------------------------------------
		
		CacheCleaner cacheCleaner = new CacheCleaner();
		// The cleaner removes both the files and the in-memory entries held through this loader.
		cacheCleaner.setCleanFileSystem(true);
		cacheCleaner.setCleanMemory(true);
		cacheCleaner.setDSSFileLoader(onlineFileLoader);
		
		// ------------------------------------------------------------------
		// Job de validacion y refresco
		// ------------------------------------------------------------------
		
		validationJob = new TLValidationJob();
		// The job fills this instance with the certificates of the validated lists.
		validationJob.setTrustedListCertificateSource(this);
		validationJob.setOnlineDataLoader(onlineFileLoader);
		validationJob.setCacheCleaner(cacheCleaner);
		validationJob.setListOfTrustedListSources(europeanLOTL);
		// Both detections compare against the same LOTLSource the job loads, so they must receive
		// that instance.
		validationJob.setLOTLAlerts(Arrays.asList(lotlLocationAlert(europeanLOTL), lotlUrlAlert(europeanLOTL)));
		validationJob.setTLAlerts(Arrays.asList(tlSigningAlert(), tlExpirationDetection()));		
	}
	
	/**
	 * Devuelve la cache temporal
	 * @return cache temporal
	 */
	public File getTmpCacheDir() {
		return tmpCacheDir;
	}

	/**
	 * Patrón de alerta para error de firma de la TL
     * Alerta que detecta un error de validación de la firma de la TL. 
     * @return Alerta pattern
     */
    public Alert<TLInfo> tlSigningAlert() {
        TLSignatureErrorDetection signingDetection = new TLSignatureErrorDetection();
        // Only logs. The job carries on after a signature error.
        return new TLAlert(signingDetection, info -> log.error("error de firma de la TSL: " + info.getUrl()));
    }
    
    /**
     * Patrón de alerta para la expiración de la TSL
     * @return Alerta que detecta la expiración de la TL
     */
    public Alert<TLInfo> tlExpirationDetection() {
    	TLExpirationDetection expirationDetection = new TLExpirationDetection();
    	// Only logs. Certificates from an expired list are not removed here.
    	return new TLAlert(expirationDetection, info -> log.info("detectada expiracion de TSL " + info.getUrl()));
    }
    
    /**
     * Patrón de alerta para cambio en la URL del Diario Oficial
     * @param source fuente LOTL
     * @return Alerta para una URL changing
     */
    public Alert<LOTLInfo> lotlUrlAlert(LOTLSource source) {
        OJUrlChangeDetection ojUrlDetection = new OJUrlChangeDetection(source);
        return new LOTLAlert(ojUrlDetection,
                info -> log.info(new Object[] {"The Official Journal URL has changed - new location : ",
                        info.getParsingCacheInfo().getSigningCertificateAnnouncementUrl()}));
    }
    
    /**
     * Patrón de alerta para cambio en la ubicación del LOTL
     * @param source lista de confianza lotl Source
     * @return Alerta para la lista de confianza LOTL location
     */
    public Alert<LOTLInfo> lotlLocationAlert(LOTLSource source) {
        LOTLLocationChangeDetection lotlLocationDetection = new LOTLLocationChangeDetection(source);
        return new LOTLAlert(lotlLocationDetection, info -> log.error("ha cambiado la URL de la TSL " + info.getUrl()));
    }
    
    /**
     * Sincroniza las TSL y actualiza los metadatos de la LOTL de la UE
     */
    public synchronized void update() {

    	// Se inicia el job
    	validationJob.onlineRefresh();
		// The metadata is read from EU_URL through a second download that is independent of the
		// job's refresh, so it reflects the EU list whatever tslUrl the constructor received. Any
		// failure here or in onlineRefresh is outside the try and reaches the caller.
		byte[] content = commonsHttpDataLoader.get(EU_URL);

		try (InputStream is = new ByteArrayInputStream(content)) {
			
			// Fields are assigned in order, so an exception part-way through, such as a missing
			// next update, leaves some fields new and some from the previous call. The exception
			// is only logged.
			TrustStatusListType jaxbContext = 	
					(TrustStatusListType)TrustedListFacade.newFacade().unmarshall(is);
			
			TSLSchemeInformationType schemeInformation = jaxbContext.getSchemeInformation();
			
			this.id = jaxbContext.getId();
			this.tslSequenceNumber = schemeInformation.getTSLSequenceNumber();
			this.tslVersionIdentifier = schemeInformation.getTSLVersionIdentifier();
			this.tslType = schemeInformation.getTSLType();
			this.issueDate = schemeInformation.getListIssueDateTime().toGregorianCalendar();
			this.nextUpdate = schemeInformation.getNextUpdate().getDateTime().toGregorianCalendar();
			InternationalNamesType schemeName = schemeInformation.getSchemeOperatorName();
			// When the operator name list is empty, name keeps its previous value, which is null
			// before the first successful update.
			if (!schemeName.getName().isEmpty()) {
				this.name = schemeName.getName().get(0).getValue();
			}
			
		} catch (Exception e) {
			log.error(e);
		}
    }
    
    /**
     * Identificador
     */
    public String getId() {
    	return this.id;
    }
    
    /**
     * Name
     */
    public String getName() {
    	return this.name;
    }
    
    /**
     * Permite obtener el certificado emisor de un certificado
     * @param cert Certificado
     * @return Padre
     */
    public X509Certificate findIssuer(X509Certificate cert) {
    	
    	// Returns the first match in the source's order, or null when no loaded certificate issued
    	// cert.
    	List<CertificateToken> certificates = getCertificates();
    	
    	for (CertificateToken certificateToken : certificates) {
    		if (CertUtils.isIssuer(cert, certificateToken.getCertificate())) {
    			return certificateToken.getCertificate();
    		}
    	}
    	
    	return null;
    }
    
    // ----------------------------------------------------------------------
    // Wrapper de funciones para distribuir trazas
    // ----------------------------------------------------------------------
    
	@Override
	public boolean isKnown(CertificateToken token) {
		// The overrides below only add a debug trace around the inherited lookup and return its
		// result unchanged.
		boolean known = super.isKnown(token);
		debug("known:"+known+": " + token.getSubject().getPrincipal().getName());
		return known;
	}
	
	@Override
	public Set<CertificateToken> getByCertificateDigest(Digest digest) {
		Set<CertificateToken> tokens = super.getByCertificateDigest(digest);
		debug("bydigest:"+tokens.size()+": " + digest.getHexValue());
		return tokens;
	}
	
	@Override
	public Set<CertificateToken> getByPublicKey(PublicKey publicKey) {
		Set<CertificateToken> tokens = super.getByPublicKey(publicKey);
		try {
			// The SHA-1 digest only feeds the debug line. If the algorithm is unavailable, a
			// warning is logged and the tokens are still returned.
			debug("bykey:"+tokens.size()+": " + Hex.toHexString(MessageDigest.getInstance("SHA1").digest(publicKey.getEncoded())));
		} catch (NoSuchAlgorithmException e) {
			log.warn(e);
		}
		return tokens;
	}

	@Override
	public Set<CertificateToken> getBySki(byte[] ski) {
		Set<CertificateToken> tokens = super.getBySki(ski);
		debug("byski:"+tokens.size()+": " + Hex.toHexString(ski));
		return tokens;
	}
	
	@Override
	public Set<CertificateToken> getBySubject(X500PrincipalHelper subject) {
		Set<CertificateToken> tokens = super.getBySubject(subject);
		debug("bysubject:"+tokens.size()+": " + subject.getPrincipal().getName());
		return tokens;
	}
	
	@Override
	public synchronized List<TrustProperties> getTrustServices(CertificateToken token) {
		List<TrustProperties> trustServices = super.getTrustServices(token);
		debug("trustservices:"+trustServices.size()+": " + token.getSubject().getPrincipal().getName());
		return trustServices;
	}
	
	private void debug(final String value) {
		log.debug(value);
	}

	
}
