package com.renmetia.cryptotoken.api.ocsp;

import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;

/**
 * isIntegrity checks only the response signature. isValid also requires the responder's extended
 * key usage and its match with the issuer. validateOCSPResp takes the response explicitly, while
 * the other checks take no argument.
 */
public interface OCSPValidationResult {

	/**
	 * Verifica solamente que la respuesta está correctamente firmada
	 * y que está asociada al certificado emisor del certificado en cuestión
	 */
	boolean validateOCSPResp(BasicOCSPResp response);

	/*
	 * Verifica solamente que el certificado firmante del OCSPResp cumpla
	 
	*/
	boolean validateOCSPResponderCert();

	/*
	 * Devuelve el resultado de la petición OCSP obtenido
	 */
	BasicOCSPResp getResp();

	/*
	 * Se comprueba que está correctamente firmado el response
	 * que el cert de la respuesta cumple el extendedkeyusage needed
	 * que el issuer del certificsado que se consulta, corresponde con el
     *  certificado que firma la respuesta ocsp
	 */
	boolean isValid();

	/*
	 * solamente se verifica que el response está correctamente firmado
	 */
	boolean isIntegrity();

	/*
	 * se devuelve el estado del certificado según respuesta OCSP
	 */
	String getStatus();

	/*
	 * cadena que firma el repsonse
	 */
	X509Certificate[] getResponderCertChain();

	/*
	 * se corresponde con thisUpdate
	 */
	Date getProducedAt();


	/*
	 * Se corresponde con getSignatureAlgOid del response
	 */
	ASN1ObjectIdentifier getSignatureAlgOid();

	/*
	 * Se corresponde con la versión del response
	 */
	int getVersion();

	/*
	 * en caso de certificado ACTIVE es null, en otro caso se devuelve la fecha de revocacion
	 */
	Date getRevocationTime();

	String getSignAlgorithmName();
}
