package com.renmetia.timestamp.services;

import com.renmetia.cert.utils.CertUtils;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.util.Store;

public class TimestampCertificates {

	private static final Logger log = LogManager.getLogger(TimestampCertificates.class);
	private TimestampCertificates() { }
	static JcaX509CertificateConverter jcaX509CertificateConverter = new JcaX509CertificateConverter();

	/**
	 * Obtiene el certificado de firma del sello de tiempo.
	 * @param tst Sello de tiempo a analizar.
	 * @return El certificado de firma del sello de tiempo o nulo en caso de error o que no este.
	 */
	public static X509Certificate getTSSigningCert(final TimeStampToken tst) {
		X509Certificate c = null;
		try {
			
			Collection<X509CertificateHolder> signedDataCerts = getTSCertificateList(tst);
			if (!signedDataCerts.isEmpty()) {
				// If several certificates match the signer id, only the first is returned.
				X509CertificateHolder signerCertHolder = signedDataCerts.iterator().next();
				c = jcaX509CertificateConverter.getCertificate(signerCertHolder);
			} else {
				log.warn("el sello de tiempo no tiene certificados");
			}
			
		} catch (CertificateException e) {
			log.error("Error al convertir el certificado de firma del sello de tiempo", e);
		} catch (Exception e) {
			log.error("Error inesperado al obtener el certificado de firma del sello de tiempo", e);
		}
		return c;
	}
	
	/**
	 * Obtiene los certificados del firmante incluidos en el sello de tiempo
	 * @param tst Sello de tiempo a analizar
	 * @return Listado de certificados incluidos en el sello definidos con su codificacion en bruto
	 */
	private static Collection<X509CertificateHolder> getTSCertificateList(final TimeStampToken tst) {
		//Obtenemos los certificados asociados con el token 
		Store<X509CertificateHolder> certStore = tst.getCertificates();
		
		//Obtenemos la informacion asociada con el certificado del token sellador para obtener la informacion asociada
		CMSSignedData signedData = tst.toCMSSignedData();
		// Only the first signer is considered; with no signer, next() throws
		// NoSuchElementException.
		SignerInformationStore signerInfos = signedData.getSignerInfos();
		//Obtenemos la informacion del firmante
		SignerInformation signer = signerInfos.getSigners().iterator().next(); 
		//Obtenemos el certificado
		Collection<X509CertificateHolder> signedDataCerts = certStore.getMatches(signer.getSID());
		// An empty result is only logged and returned as is.
		if (signedDataCerts.isEmpty()) {
			log.warn("No se encontró el certificado de firma del sello de tiempo.");
		}
		return signedDataCerts;
	}
	
	/**
	 * Obtiene los certificados incluidos en el sello de tiempo
	 * @param tst Sello de tiempo a analizar
	 * @return Listado de certificados incluidos en el sello
	 */
	public static final X509Certificate[] getTSCertificates(final TimeStampToken tst) {
		// Only certificates matching the signer id are included, not every certificate in the
		// token. Ones that fail conversion are dropped, so buildChain may receive an empty array.
		return CertUtils.buildChain(getTSCertificateList(tst)
				.stream()
				.map(holder -> {
					try {
						return jcaX509CertificateConverter.getCertificate(holder);
					} catch (CertificateException e) {
						log.error("error al convertir el certificado del sello de tiempo", e);
						return null;
					}
				})
				.filter(Objects::nonNull)
				.toList().toArray(new X509Certificate[] {}));
	}
	
	/**
	 * Obtiene la información del firmante del sello de tiempo
	 * @param tst Sello de tiempo a analizar
	 * @return Informacion del firmante del sello de tiempo
	 */
	public static final SignerInformation getTSSignerInfo(final TimeStampToken tst) {
		CMSSignedData data = tst.toCMSSignedData();
		SignerInformationStore signerInfos = data.getSignerInfos();
		// Same first-signer rule as getTSCertificateList; an empty signer store throws
		// NoSuchElementException.
		return signerInfos.getSigners().iterator().next();
		
	}
	
}
