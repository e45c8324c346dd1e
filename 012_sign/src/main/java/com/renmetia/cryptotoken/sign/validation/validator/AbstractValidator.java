package com.renmetia.cryptotoken.sign.validation.validator;

import com.renmetia.cryptotoken.log.Logger;
import com.renmetia.cryptotoken.sign.pades.factory.PdfSignatureObjectFactoryServiceLocator;
import com.renmetia.cryptotoken.sign.validation.SignatureResult;
import com.renmetia.cryptotoken.sign.validation.TimeStampData;
import com.renmetia.cryptotoken.sign.validation.VerificationResult;
import com.renmetia.cryptotoken.sign.validation.exception.NullValidatorException;
import com.renmetia.cryptotoken.sign.validation.policy.ANFValidationPolicyFactory;
import com.renmetia.cryptotoken.sign.verifier.ANFCertificateVerifier;
import com.renmetia.timestamp.services.TimeStampValidator;

import eu.europa.esig.dss.enumerations.ValidationLevel;
import eu.europa.esig.dss.model.DSSDocument;
import eu.europa.esig.dss.model.FileDocument;
import eu.europa.esig.dss.model.x509.CertificateToken;
import eu.europa.esig.dss.pades.validation.PDFDocumentValidator;
import eu.europa.esig.dss.policy.ValidationPolicy;
import eu.europa.esig.dss.spi.signature.AdvancedSignature;
import eu.europa.esig.dss.validation.SignedDocumentValidator;

import java.io.File;
import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.Getter;
import lombok.Setter;

import org.bouncycastle.tsp.TimeStampToken;

/**
 * Clase base para las validaciones de las firmas (S/MIME, CAdES, XAdES y PAdES).
 */
public abstract class AbstractValidator<E extends SignatureResult> implements SignatureValidator {
	
	/**
	 * Static so that all validator instances write to a single logger.
	 */
	private static final Logger log = Logger.getLogger(AbstractValidator.class);
	
	/**
	 * Both constructors replace this initial value, so it never takes effect.
	 */
	@Getter
	@Setter
	private boolean doOCSPValidation = true;
	
	@Getter
	@Setter
	protected ANFCertificateVerifier verifier;	
	
	@Getter
	@Setter
	private SignedDocumentValidator validator;
	
	@Getter
	private File originalFile;
	
	@Getter
	@Setter
	private Locale locale = Locale.getDefault();
	
	@Getter
	@Setter
	protected ValidationPolicy validationPolicy = ANFValidationPolicyFactory.getDefaultPolicy();
	
	protected AbstractValidator(ANFCertificateVerifier verifier) {
		this(verifier, null);
	}
	
	/**
	 * The OCSP flag is computed once, here, from the verifier's OCSP source. Changing that source
	 * later does not update the flag.
	 */
	protected AbstractValidator(ANFCertificateVerifier verifier, SignedDocumentValidator validator) {
		this.verifier = verifier;
		this.validator = validator;
		setOCSPValidation(verifier != null && verifier.getOcspSource() != null);
	}
	
	@Override
	public AbstractValidator<E> setOCSPValidation(boolean doOCSPValidation) {
		this.doOCSPValidation = doOCSPValidation;
		return this;
	}
	
	@Override
	public AbstractValidator<E> setOriginalFile(File originalFile) {
		this.originalFile = originalFile;
		return this;
	}
	
	@Override
	public boolean isOCSPValidation() {
		return doOCSPValidation;
	}
	
	@Override
	public VerificationResult verifySignatures() throws IOException {
		// Only a validator supplied at construction or through the setter is used. No file is
		// parsed here.
		if (validator == null) {
			throw new NullValidatorException();
		}
		return verifySignature(validator);
	}
	
	@Override
	public VerificationResult verifySignatures(File file) throws IOException {
		return verifySignature(createDSSValidator(file));
	}
	
	/**
	 * Verifica las firmas del documento (puede ser m&uacute;ltiples firmas o contrafirmas anidadas).
	 * 
	 * @param validator
	 * @return
	 */
	private VerificationResult verifySignature(SignedDocumentValidator validator) {
		// The order matters. Detached contents, locale and verifier must be on the DSS validator
		// before the subclass reads its signatures.
		VerificationResult pvr = new VerificationResult();
		// Without an original file, any detached contents already on the DSS validator are left as
		// they are.
		if (originalFile != null) {
			validator.setDetachedContents(Arrays.asList(new FileDocument(originalFile)));
		}
		// This overrides any locale set earlier on the DSS validator, such as the "es" set by
		// ValidatorFactory. The default is the JVM locale.
		validator.setLocale(locale);
		validator.setCertificateVerifier(verifier);
		verifySignatures(validator, pvr);
		pvr.setLang(locale.getLanguage());
		return pvr;
	}

	/**
	 * Verifica las firmas/contrafirmas del documento.
	 * 
	 * @param validator
	 * @param pvr
	 */
	public abstract void verifySignatures(SignedDocumentValidator validator, VerificationResult pvr);

	/**
	 * Obtiene la cadena de certificados.
	 * 
	 * @param file archivo firmado digitalmente
	 * @return listado de certificados
	 */
	public X509Certificate[] getSigningCertificateChain(File file) {
		return getSigningCertificateChain(file, null);
	}
	
	/**
	 * Obtiene la cadena de certificados de una firma.
	 * 
	 * @param file archivo firmado
	 * @param signatureId identificador de firma (si es null se obtiene el listado de la primera firma)
	 * @return listado de certificados de la firma
	 */
	public X509Certificate[] getSigningCertificateChain(File file, String signatureId) {
		// A null signatureId takes the first signature. An unknown id gives an empty array. Only
		// the key-info certificates of the first match are returned.
		SignedDocumentValidator fileValidator = createDSSValidator(file);
		List<X509Certificate> certs = new ArrayList<>();
		List<AdvancedSignature> signatures = fileValidator.getSignatures();
		for (AdvancedSignature sign : signatures) {
			if (signatureId == null || sign.getId().equals(signatureId)) {
				List<CertificateToken> certInfos = sign.getCertificateSource().getKeyInfoCertificates();
				certInfos.forEach(token -> certs.add(token.getCertificate()));
				break;
			}
		}
		X509Certificate[] chain = new X509Certificate[certs.size()];
		certs.toArray(chain);
		return chain;
	}
	
	/**
	 * Obtiene el listado de firmas del documento.
	 * 
	 * @param file firmado
	 * @return listado de firmas del documento
	 * @throws IOException
	 */
	@Override
	public List<AdvancedSignature> getSignatures(File file) throws IOException {
		SignedDocumentValidator fileValidator = createDSSValidator(file);
		return fileValidator.getSignatures();
	}
	
	/**
	 * Obtiene el contenido firmado del archivo.
	 * 
	 * @param file archivo firmado 
	 * @param output contenido firmado en un archivo
	 * @return indica si el contenido fue salvado correctamente
	 * @throws IOException
	 */
	@Override
	public boolean getSignedContent(File file, File output) throws IOException {
		SignedDocumentValidator fileValidator = createDSSValidator(file);
		if (originalFile != null) {
			fileValidator.setDetachedContents(Arrays.asList(new FileDocument(originalFile)));
		}
		List<AdvancedSignature> signatures = fileValidator.getSignatures();
		
		// Only the first signature and its first original document are used. The result is true
		// only if the output exists and is non-empty, so empty signed content reports false.
		if (!signatures.isEmpty()) {
			List<DSSDocument> originalDocuments = fileValidator.getOriginalDocuments(signatures.get(0));
			if (!originalDocuments.isEmpty()) {
				originalDocuments.get(0).save(output.getCanonicalPath());
			} 
			return !originalDocuments.isEmpty() && output.exists() && output.length() > 0;
		}
		return false;
	}
	
	/**
	 * Obtiene el contenido firmado del archivo.
	 * 
	 * @param file archivo firmado 
	 * @param signatureId identificador de firma
	 * @param output contenido firmado en un archivo
	 * @return indica si el contenido fue salvado correctamente
	 * @throws IOException
	 */
	@Override
	public boolean getSignedContent(File file, String signatureId, File output) throws IOException {
		SignedDocumentValidator fileValidator = createDSSValidator(file);
		if (originalFile != null) {
			fileValidator.setDetachedContents(Arrays.asList(new FileDocument(originalFile)));
		}
		// Unlike the overload above, this does not check the signature list first. The result
		// depends only on what DSS returns for this id.
		List<DSSDocument> originalDocuments = fileValidator.getOriginalDocuments(signatureId);
		if (!originalDocuments.isEmpty()) {
			originalDocuments.get(0).save(output.getCanonicalPath());
		} 
		return !originalDocuments.isEmpty() && output.exists() && output.length() > 0;
	}
	
	/**
	 * Construye validador DSS.
	 * 
	 * @param file
	 * @return
	 */
	public SignedDocumentValidator createDSSValidator(File file) {
		DSSDocument document = new FileDocument(file);
		// Errors for unrecognised formats are not caught here. This builder sets no validation
		// time, semantics or locale, unlike ValidatorFactory.buildValidator.
		SignedDocumentValidator fileValidator = SignedDocumentValidator.fromDocument(document);
		fileValidator.setCertificateVerifier(verifier);
		fileValidator.setEnableEtsiValidationReport(true);
		fileValidator.setValidationLevel(ValidationLevel.ARCHIVAL_DATA);
		if (fileValidator instanceof PDFDocumentValidator) {
			PDFDocumentValidator pdfValidator = (PDFDocumentValidator) fileValidator;		
			// True only below 1024 * 1024 = 1,048,576 bytes. A file of exactly 1 MiB gets the
			// other factory.
			pdfValidator.setPdfObjFactory(PdfSignatureObjectFactoryServiceLocator.getSignatureObjectFactory(file.length() < 1024 * 1024));
		}
		return fileValidator;
	}
	
	/**
	 * Extrae las estampas de tiempo de un archivo firmado.
	 * 
	 * @param xades archivo
	 * @return TimeStampTokens de las firmas del documento
	 * @throws IOException
	 */
	@Override
	public Map<String, TimeStampToken> extractTimeStamp(File xades) throws IOException {
		// Sorted by signature id. Only the first time stamp of each signature is kept, and a
		// signature without time stamps gets no entry.
		Map<String, TimeStampToken> map = new TreeMap<>();
		// This runs a full verification, including any configured revocation checks, only to read
		// the time stamps.
		VerificationResult result = verifySignatures(xades);
		result.getSignatureResults().forEach(signRes -> {
			List<TimeStampData> tsData = signRes.getTsData();
			if (tsData != null && !tsData.isEmpty()) {
				map.put(signRes.getId(), tsData.get(0).getTst());
			}
		});
		return map;
	}

	/**
	 * Verifica la estampa de tiempo de una firma.
	 * 
	 * @param signedFile archivo firmado con estampa de tiempo
	 * @param requestToken token de la estampa de tiempo
	 * @return indica si el token de estampa de tiempo proporcionado pertenece al documento firmado
	 * @throws IOException
	 */
	@Override
	public boolean verifyTimeStamp(File signedFile, TimeStampToken requestToken) throws IOException {
		VerificationResult result = verifySignatures(signedFile);
		AtomicBoolean valid = new AtomicBoolean(false);
		// Every signature is visited, so when several hold the same token, the last match decides
		// the result. No match, or a match without time-stamped data, gives false.
		result.getSignatureResults().forEach(signRes -> {
			List<TimeStampData> tsData = signRes.getTsData();
			if (tsData != null && !tsData.isEmpty()) {
				TimeStampData tsd = tsData.get(0);
				TimeStampToken token = tsd.getTst();
				try {
					// The encoded bytes must match exactly before the token is checked
					// cryptographically against the data it covers.
					if (Arrays.equals(token.getEncoded(), requestToken.getEncoded())) {
						if (tsd.getTimeStampedData() != null) {
							byte[] timeStampedData = tsd.getTimeStampedData().getContent();
							boolean verifyTimeStamp = TimeStampValidator.verifyTimeStamp(requestToken, timeStampedData);
							log.info("time stamp found with serial number: " + requestToken.getTimeStampInfo().getSerialNumber() + ", and verified " + verifyTimeStamp);
							valid.set(verifyTimeStamp);
						}
					}
				} catch (IOException e) {
					// An encoding failure skips only this signature. The others are still checked.
					log.error(e);
				}			
			}
		});
		return valid.get();
	}
}
