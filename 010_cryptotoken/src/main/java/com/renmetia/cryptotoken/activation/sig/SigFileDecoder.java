/*
 * Turns an encrypted sig file into a decoded, signature-checked result. decodeSigFile derives a
 * password from the file's base name and the caller's password and tries CifradoXML.decrypt, then
 * CifradoXML.decryptFile if the first try did not yield a decoded result. After a successful
 * decryption it writes the plaintext to a temp file, checks for an AR signature, verifies the
 * signatures and extracts the XML through getSigXMLContent. When neither attempt succeeds it
 * returns an undecoded result; errors outside the guarded steps become SigDecodingError.
 */
package com.renmetia.cryptotoken.activation.sig;

import com.renmetia.cryptotoken.activation.exception.SigDecodingError;
import com.renmetia.cryptotoken.io.Files;
import com.renmetia.cryptotoken.sign.validation.VerificationResult;
import com.renmetia.cryptotoken.sign.validation.validator.SMimeValidator;
import com.renmetia.cryptotoken.sign.validation.validator.factory.ValidatorFactory;
import com.renmetia.cryptotoken.sign.verifier.ANFCertificateSourceFactory;
import com.renmetia.cryptotoken.utils.CifradoXML;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Scanner;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SigFileDecoder {

	private static final Logger log = LogManager.getLogger(SigFileDecoder.class);
	private ValidatorFactory builder = new ValidatorFactory();
	/**
	 * Built per instance against the trust source from ANFCertificateSourceFactory; every AR
	 * check, verification and signed-content extraction in this class goes through it.
	 */
	private SMimeValidator arValidator = builder.setTrustSource(ANFCertificateSourceFactory.getTrustedCertificateSource()).arValidator();

	
	/**
	 * Deletes the decoded temp file before returning, so the returned result names a file that no
	 * longer exists; pass false to the three-argument form to keep it.
	 */
	public SigFileDecodingResult decodeSigFile(final File sigFile, final String password) {
		return decodeSigFile(sigFile, password, true);
	}
	
	public SigFileDecodingResult decodeSigFile(File sigFile, final String sigPassword, boolean deleteDecodedFile) {
		
		SigFileDecodingResult decodingResult = new SigFileDecodingResult();
		VerificationResult sigResult = null;
		FileInputStream fileInput = null;

		try {
			// Get the name of the file and create the secure password
			sigFile = sigFile.getCanonicalFile();
			String user = FilenameUtils.getBaseName(sigFile.getName());
			// For a file /tmp/user1.sig and password abc the derived password is
			// USR_user1_PSW_abc, since getBaseName drops both directory and extension.
			String passwordDecrypt = "USR_" + user + "_PSW_" + sigPassword;
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			// Open the file to read.
			fileInput = new FileInputStream(sigFile);
			// Prepare the name of the output file.
			String archivoDecodificado = new File(Files.anf(), "" + System.nanoTime()).getCanonicalPath();
			File decodedFile = new File(archivoDecodificado);

			// Any Throwable from the first attempt is logged and swallowed so the second attempt
			// below still runs.
			try {
				// Obtener las credenciales y decodificar
				if (CifradoXML.decrypt(passwordDecrypt, fileInput, bout)) {
					bout.flush();
					writeDecodedFile(bout, archivoDecodificado);

					// Content that decrypts but is not an AR signature leaves the result
					// undecoded, which triggers the second attempt.
					if (arValidator.isARSignature(decodedFile)) {
						try {
							sigResult = arValidator.verifySignatures(decodedFile);

							String xml = getSigXMLContent(bout);

							decodingResult = new SigFileDecodingResult(true, decodedFile, sigResult, xml);
						} catch (Throwable e) {
							log.error("error obteniendo xml del sig", e);
						}
					}
				}
			} catch (Throwable e) {
				log.info("error decodificando el sig via 1", e);
			}

			if (!decodingResult.isDecoded()) {
				// re-initialize stream for decryptFile
				fileInput.close();
				// A fresh buffer keeps output from the first attempt from being prepended to the
				// second.
				bout = new ByteArrayOutputStream();
				fileInput = new FileInputStream(sigFile);

				if (CifradoXML.decryptFile(fileInput, bout, passwordDecrypt)) {

					writeDecodedFile(bout, archivoDecodificado);

					if (arValidator.isARSignature(decodedFile)) {
						try {
							sigResult = arValidator.verifySignatures(new File(archivoDecodificado));

							String xml = getSigXMLContent(bout);

							decodingResult = new SigFileDecodingResult(true, new File(archivoDecodificado), sigResult, xml);
						} catch (Throwable e) {
							log.error(e);
						}
					}

				}

			}

		} catch (Throwable e) {
			// Exceptions from the second attempt, such as I/O errors on reopening the file, are
			// not caught inside and end up here.
			throw new SigDecodingError(e);
		} finally {

			if (fileInput != null)
				try {
					fileInput.close();
				} catch (IOException e) {
					log.error(e);
				}
			if (deleteDecodedFile) {
				// Only the file recorded in a decoded result is removed, so this cleanup runs only
				// after a successful decode.
				if (decodingResult.getDecodedFile() != null && decodingResult.getDecodedFile().exists()) {
					FileUtils.deleteQuietly(decodingResult.getDecodedFile());
					log.info("eliminado el decoded file: {}",decodingResult.getDecodedFile());
				}
			}

		}
		
		return decodingResult;
	}

	/**
	 * Returns the signed content decoded with the platform default charset; if extraction throws,
	 * the fallback returns the first whole line of the raw bytes that starts with <ApplicationForm
	 * and ends with </ApplicationForm>, or null when no such line exists.
	 */
	public String getSigXMLContent(ByteArrayOutputStream bout) throws IOException {
		try {
			ByteArrayOutputStream signedContent = arValidator.getSignedContent(bout.toByteArray());
			return new String(signedContent.toByteArray());
		} catch (Exception e) {
			log.error("al parecer el xml del sig no esta firmado", e);
			// Fall back to the raw content: look for a single-line ApplicationForm element
			ByteArrayInputStream xmlStream = new ByteArrayInputStream(bout.toByteArray());
			try (Scanner sc = new Scanner(xmlStream, Charset.defaultCharset().toString())) {
				while (sc.hasNextLine()) {
					String l = sc.nextLine();
					if (l.startsWith("<ApplicationForm") && l.endsWith("</ApplicationForm>")) {
						return l;
					}
				}
			} finally {
				bout.close();
			}

			return null;
		}
	}

	/**
	 * Creates or truncates the file at the given path and writes the whole buffer to it.
	 */
	public static void writeDecodedFile(ByteArrayOutputStream bout, String archivoDecodificado)
			throws FileNotFoundException, IOException {
		FileOutputStream fileOutPut;
		fileOutPut = new FileOutputStream(archivoDecodificado);

		IOUtils.write(bout.toByteArray(), fileOutPut);
		fileOutPut.flush();
		fileOutPut.close();
	}

}
