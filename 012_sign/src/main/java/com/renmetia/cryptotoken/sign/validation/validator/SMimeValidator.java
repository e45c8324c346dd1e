package com.renmetia.cryptotoken.sign.validation.validator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * Validador de firmas S/MIME.
 */
public interface SMimeValidator extends SignatureValidator {
	
	/**
	 * ValidatorFactory uses this as the fallback check when DSS cannot build a validator for a
	 * file. A true result is reported as SMIME, not AR.
	 */
	public boolean isARSignature(File file);
	
	/**
	 * Obtiene el contenido firmado del archivo.
	 * 
	 * @param signedFile archivo firmado 
	 * @return contenido firmado en un archivo
	 */
	public ByteArrayOutputStream getSignedContent(byte[] signedFile);
	
	/**
	 * Obtiene el contenido firmado del archivo.
	 * 
	 * @param signedFile archivo firmado 
	 * @return contenido firmado en un archivo
	 */
	public ByteArrayOutputStream getSignedContent(File signedFile);
	
	/**
	 * Obtiene el contenido firmado del archivo.
	 * 
	 * @param file archivo firmado 
	 * @param output contenido firmado en un archivo
	 * @return indica si el contenido fue salvado correctamente
	 * @throws IOException
	 */
	public boolean getSignedContent(File file, File output) throws IOException;
}
