package com.renmetia.cryptotoken.sign.validation.validator;

import com.renmetia.cryptotoken.sign.validation.VerificationResult;
import com.renmetia.cryptotoken.sign.validation.exception.NullValidatorException;

import eu.europa.esig.dss.enumerations.SignaturePackaging;
import eu.europa.esig.dss.spi.signature.AdvancedSignature;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bouncycastle.tsp.TimeStampToken;

/**
 * Validador de firmas digitales.
 */
public interface SignatureValidator {
	
	/**
	 * Verifica el archivo asociado.
	 * 
	 * @return resultado de la verificaci&oacute;n de las firmas/contrafirmas
	 * @throws IOException 
	 */
	public VerificationResult verifySignatures() throws IOException, NullValidatorException;
	
	/**
	 * Verifica el archivo.
	 * 
	 * @param file firmado
	 * @return resultado de la verificaci&oacute;n de las firmas/contrafirmas (crea el validador si es necesario)
	 * @throws IOException 
	 */
	public VerificationResult verifySignatures(File file) throws IOException;
	
	/**
	 * Indica si se realizan validaciones OCSP.
	 * 
	 * @return validaciones OCSP
	 */
	public boolean isOCSPValidation();
	
	/**
	 * Establece las validaciones OCSP.
	 * 
	 * @param ocsp realiza validaciones OCSP
	 * @return el validador de firmas
	 */
	public SignatureValidator setOCSPValidation(boolean ocsp);
	
	/**
	 * Obtiene el contenido firmado del archivo.
	 * 
	 * @param file archivo firmado 
	 * @param output contenido firmado en un archivo
	 * @return indica si el contenido fue salvado correctamente
	 * @throws IOException
	 */
	public boolean getSignedContent(File file, File output) throws IOException;
	
	/**
	 * Obtiene el listado de firmas del documento.
	 * 
	 * @param file firmado
	 * @return listado de firmas del documento
	 * @throws IOException
	 */
	public List<AdvancedSignature> getSignatures(File file) throws IOException;
	
	/**
	 * Extrae las estampas de tiempo de un archivo firmado.
	 * 
	 * @param xades archivo
	 * @return TimeStampTokens de las firmas del documento
	 * @throws IOException
	 */
	public Map<String, TimeStampToken> extractTimeStamp(File xades) throws IOException;
	
	/**
	 * Verifica la estampa de tiempo de una firma.
	 * 
	 * @param signedFile archivo firmado con estampa de tiempo
	 * @param requestToken token de la estampa de tiempo
	 * @return indica si el token de estampa de tiempo proporcionado pertenece al documento firmado
	 * @throws IOException
	 */
	public boolean verifyTimeStamp(File signedFile, TimeStampToken requestToken) throws IOException;
	
	/**
	 * Obtiene el contenido firmado del archivo.
	 * 
	 * @param file archivo firmado 
	 * @param signatureId identificador de firma
	 * @param output contenido firmado en un archivo
	 * @return indica si el contenido fue salvado correctamente
	 * @throws IOException
	 */
	public boolean getSignedContent(File file, String signatureId, File output) throws IOException;
	
	/**
	 * Devuelve el tipo de firma del documento encapsulado.
	 * 
	 * @param file archivo firmado
	 * @return tipo de firma del documento encapsulado
	 * @throws IOException
	 */
	public SignaturePackaging getSignaturePackaging(File file) throws IOException;
	
	/**
	 * Establece el archivo asociado a la firma (no encapsulada).
	 * 
	 * @param originalFile
	 * @return el validador de firmas
	 */
	public SignatureValidator setOriginalFile(File originalFile);
	
	/**
	 * Establece el idioma del validador.
	 * 
	 * @param locale
	 */
	public void setLocale(Locale locale);
	
	/**
	 * Devuelve el idioma del validador.
	 * 
	 * @return
	 */
	public Locale getLocale();

}
