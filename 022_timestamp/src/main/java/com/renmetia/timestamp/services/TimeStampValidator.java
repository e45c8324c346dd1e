package com.renmetia.timestamp.services;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.asn1.tsp.MessageImprint;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationVerifier;
import org.bouncycastle.cms.SignerInformationVerifierProvider;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenInfo;

/** 
 * Utilidad que sirve para comprobar si un sello de tiempo es valido o no
 */
public class TimeStampValidator {
	private static final Logger log = LogManager.getLogger(TimeStampValidator.class);
	private TimeStampValidator() { }
	
	/**
	 * Comprueba si la firma del sello de tiempo es correcta
	 * @param tst Sello de tiempo a verificar
	 * @return true si la firma del sello es correcta, false en otro caso
	 * @throws TSPException si hay errores con la informacion del sello o lanza error el verificador
	 * @throws OperatorCreationException si no se puede construir el verificador BC
	 */
	public static boolean validateTimeStamp(final TimeStampToken tst) throws TSPException, OperatorCreationException {
		//Obtenemos el certificado del firmante
		final X509Certificate signerCert = TimestampCertificates.getTSSigningCert(tst);
		// A token whose signer certificate cannot be found or converted is reported as invalid
		// instead of throwing.
		if(signerCert == null) {
			return false;
		}
		//Obtenemos la información del firmante
		SignerInformation tstSignInfo = TimestampCertificates.getTSSignerInfo(tst);
		// Creamos un generador de proveedor de verificadores 
		JcaSimpleSignerInfoVerifierBuilder sigVerifBuilder = new JcaSimpleSignerInfoVerifierBuilder();
		
		// Creamos un proveedor que se base en el generador que hemos creado
		SignerInformationVerifierProvider verifierProvider = new SignerInformationVerifierProvider() {
			@Override
			public SignerInformationVerifier get(SignerId sid) throws OperatorCreationException {
				// The SignerId is ignored; the verifier always uses the certificate taken from the
				// token itself. The named provider must be registered, otherwise building fails.
				return sigVerifBuilder.setProvider("BC").build(signerCert);
			}
		};
		
		//Comprobamos la firma del sellado
		boolean signatureValid = false;
		// Any exception from building the verifier or from validate is logged and turned into
		// false, so callers only see a boolean.
		try { 
			//validate valida los atributos del token y la firma
	      	tst.validate(verifierProvider.get(tstSignInfo.getSID()));
			signatureValid = true;
	      } catch (Exception e) {
	    	  log.error("error validando sello de tiempo", e);
	    	  signatureValid = false;
	      }
		return signatureValid;
	}

	/**
	 * Verifica si un sello de tiempo es correcto calculando su hash.
	 * @param tst Sello de tiempo sobre el que validar la firma
	 * @param content Contenido firmado con el sello.
	 * @return true si el sello es correcto; en otro caso false
	 */
	public static boolean verifyTimeStamp(final TimeStampToken tst, final byte[] content) {

		TimeStampTokenInfo info = tst.getTimeStampInfo();
		//Creamos el MessageDigest segun el algoritmo usado en el message imprint del sello
		String algOID = info.getMessageImprintAlgOID().getId();
		MessageDigest messageDigest;

		try {
			// The OID string is used directly as the algorithm name, so a registered provider must
			// accept it as an alias; otherwise the exception path returns false.
			messageDigest = MessageDigest.getInstance(algOID);
            
			//Obtenemos el hash de los datos firmados
			byte[] md = getDigest(messageDigest, content);
			
			//Comparamos el hash con el estampado en el sello (Message imprint). 
			MessageImprint imprint = info.toASN1Structure().getMessageImprint();
			byte[] imphashed = imprint.getHashedMessage();
		
			// Compares whole arrays, so digests of different lengths never match.
			return Arrays.equals(md, imphashed);
		} catch (Exception e) {
			log.error("error verificando el sello de tiempo", e);
			return false;
		}
	}
	
	/**
	 * Verifica si un sello de tiempo es correcto calculando su hash.
	 * @param tst Sello de tiempo sobre el que validar la firma
	 * @param content Contenido firmado con el sello.
	 * @return true si el sello es correcto; en otro caso false
	 */
	public static boolean verifyTimeStamp(final TimeStampToken tst, final InputStream content) throws IOException {
		// Reads the whole stream into memory; the stream is not closed here.
		return verifyTimeStamp(tst, IOUtils.toByteArray(content));
	}
	
	/**
	 * Obtiene el hash de un contenido determinado.
	 * @param dig MessageDigest utilizado para calcular el hash
	 * @param content Contenido a procesar
	 * @return resumen del contenido
	 */
	private static byte[] getDigest(final MessageDigest dig, final byte[] content) {
		// digest() also resets the MessageDigest, leaving the instance ready for another use.
		dig.update(content);
		final byte[] digest = dig.digest();
		return digest;
	}
}
