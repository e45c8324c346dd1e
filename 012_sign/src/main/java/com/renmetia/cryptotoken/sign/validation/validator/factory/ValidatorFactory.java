package com.renmetia.cryptotoken.sign.validation.validator.factory;

import com.renmetia.cryptotoken.sign.pades.factory.PdfSignatureObjectFactoryServiceLocator;
import com.renmetia.cryptotoken.sign.validation.exception.SignatureNotDetectedException;
import com.renmetia.cryptotoken.sign.validation.validator.CadesValidator;
import com.renmetia.cryptotoken.sign.validation.validator.PadesValidator;
import com.renmetia.cryptotoken.sign.validation.validator.SMimeValidator;
import com.renmetia.cryptotoken.sign.validation.validator.SignatureValidator;
import com.renmetia.cryptotoken.sign.validation.validator.XadesValidator;
import com.renmetia.cryptotoken.sign.validation.validator.impl.AsicCadesValidatorImpl;
import com.renmetia.cryptotoken.sign.validation.validator.impl.AsicXadesValidatorImpl;
import com.renmetia.cryptotoken.sign.validation.validator.impl.CadesValidatorImpl;
import com.renmetia.cryptotoken.sign.validation.validator.impl.PadesValidatorImpl;
import com.renmetia.cryptotoken.sign.validation.validator.impl.SMIMEValidatorImpl;
import com.renmetia.cryptotoken.sign.validation.validator.impl.XadesValidatorImpl;
import com.renmetia.cryptotoken.sign.verifier.ANFCertificateSourceFactory;
import com.renmetia.cryptotoken.sign.verifier.ANFCertificateVerifier;

import eu.europa.esig.dss.asic.cades.validation.ASiCContainerWithCAdESValidator;
import eu.europa.esig.dss.asic.xades.validation.ASiCContainerWithXAdESValidator;
import eu.europa.esig.dss.cades.validation.CMSDocumentValidator;
import eu.europa.esig.dss.enumerations.ValidationLevel;
import eu.europa.esig.dss.model.DSSDocument;
import eu.europa.esig.dss.model.FileDocument;
import eu.europa.esig.dss.model.InMemoryDocument;
import eu.europa.esig.dss.pades.validation.PDFDocumentValidator;
import eu.europa.esig.dss.service.crl.OnlineCRLSource;
import eu.europa.esig.dss.service.http.commons.CommonsDataLoader;
import eu.europa.esig.dss.service.ocsp.OnlineOCSPSource;
import eu.europa.esig.dss.spi.x509.CertificateSource;
import eu.europa.esig.dss.validation.SignedDocumentValidator;
import eu.europa.esig.dss.validation.timestamp.DetachedTimestampValidator;
import eu.europa.esig.dss.xades.validation.XMLDocumentValidator;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Fabrica de validadores de firmas digitales.
 */
public class ValidatorFactory {	
	
	private static final Logger log = LogManager.getLogger(ValidatorFactory.class);
	
	private ANFCertificateVerifier verifier;
	
	public ValidatorFactory() {
		// By default, trust comes from the TSL certificate source.
		this(ANFCertificateSourceFactory.getTslCertificateSource());
	}
	
	/**
	 * Crea una f&aacute;brica de validadores con la fuente de certificados de confianza indicada.
	 * 
	 * @param tslSource
	 */
	public ValidatorFactory(CertificateSource tslSource) {
		verifier = new ANFCertificateVerifier(tslSource);
	}
	
	/**
	 * Devuelve el tipo de firma digital del documento proporcionado.
	 * 
	 * @param signedFile archivo firmado digitalmente
	 * @return tipo de firma digital
	 */
	public SignatureType detectSignatureType(byte[] signedFile) {
		return detectSignatureType(new InMemoryDocument(signedFile));
	}
	
	/**
	 * Devuelve el tipo de firma digital del documento proporcionado.
	 * 
	 * @param signedFile archivo firmado digitalmente
	 * @return tipo de firma digital
	 */
	public SignatureType detectSignatureType(File signedFile) {
		return detectSignatureType(new FileDocument(signedFile));
	}

	/**
	 * Devuelve el tipo de firma digital del documento proporcionado.
	 * 
	 * @param document
	 * @return
	 */
	private SignatureType detectSignatureType(DSSDocument document) {
		SignatureType type = SignatureType.UNSIGNED;
		try {
			SignedDocumentValidator validator = SignedDocumentValidator.fromDocument(document);
        	if (validator instanceof CMSDocumentValidator) {
        		type = SignatureType.CADES;
        	} else if (validator instanceof PDFDocumentValidator) {
        		type = SignatureType.PADES;
			} else if (validator instanceof XMLDocumentValidator) {
        		type = SignatureType.XADES;
        	} else if (validator instanceof ASiCContainerWithCAdESValidator) {
        		type = SignatureType.ASIC_CADES;
        	} else if (validator instanceof ASiCContainerWithXAdESValidator) {
        		type = SignatureType.ASIC_XADES;
        	}
        } catch (Exception e) {
        	if (document instanceof FileDocument) {
        		FileDocument fileDoc = (FileDocument) document;
				SMimeValidator smimeValidator = smimeValidator();
				if (smimeValidator.isARSignature(fileDoc.getFile())) {
					type = SignatureType.SMIME;
				} else {
					type = SignatureType.UNSIGNED;
				}
			} else {
				type = SignatureType.UNSIGNED;
			}
        	
        } 
		
		return type;
	}
	
	/**
	 * Construye el validador de firmas para un solo archivo.
	 * 
	 * @param signedFile
	 * @return
	 * @throws SignatureNotDetectedException 
	 */
	public SignatureValidator buildValidator(byte[] signedFile) throws SignatureNotDetectedException {
		InMemoryDocument doc = new InMemoryDocument(signedFile);
		SignedDocumentValidator validator = buildValidator(doc);
		
		return buildValidator(doc, validator);
	}
	
	/**
	 * Returns null instead of throwing, so the caller can try the S/MIME fallback.
	 */
	private SignedDocumentValidator buildValidator(DSSDocument doc) {
		try {
			return SignedDocumentValidator.fromDocument(doc);  
		} catch (Exception e) {
			log.warn("no se pudo construir el validador para el archivo {}", doc, e);
			return null;
		}
	}

	/**
	 * Construye el validador de firmas para un solo archivo.
	 * 
	 * @param signedFile
	 * @return
	 * @throws SignatureNotDetectedException 
	 */
	public SignatureValidator buildValidator(File signedFile) throws SignatureNotDetectedException {
		FileDocument doc = new FileDocument(signedFile);
		SignedDocumentValidator validator = buildValidator(doc);
		
		return buildValidator(doc, validator);
	}

	/**
	 * Construye el validador de firmas para un solo archivo.
	 * 
	 * @param doc documento o archivo en mem&oacute;ria
	 * @param validator
	 * @return
	 */
	private SignatureValidator buildValidator(DSSDocument doc, SignedDocumentValidator validator) {
		// The S/MIME fallback applies only to file input. For unparsable byte arrays, or files
		// that fail the AR check, the result is null even though SignatureNotDetectedException is
		// declared.
		if (validator == null) {
			SMimeValidator smimeValidator = smimeValidator();
			if (doc instanceof FileDocument) {
        		FileDocument fileDoc = (FileDocument) doc;
				if (smimeValidator.isARSignature(fileDoc.getFile())) {
					return smimeValidator;
				}
			}
			return null;
		}
		
		// These settings are applied before the type-specific wrapper is created. Every returned
		// DSS-based validator shares this factory's verifier.
		validator.setCertificateVerifier(verifier);
		validator.setEnableEtsiValidationReport(true);
		validator.setValidationLevel(ValidationLevel.ARCHIVAL_DATA);
		validator.setLocale(new Locale("es"));
		validator.setIncludeSemantics(true);
		// The validation time is fixed when the validator is built, not when verification runs.
		validator.setValidationTime(new Date());
		
    	if (validator instanceof CMSDocumentValidator) {
    		return new CadesValidatorImpl(verifier, validator);
    	} else if (validator instanceof PDFDocumentValidator) {
    		PDFDocumentValidator pdfValidtor = (PDFDocumentValidator) validator;
    		// A size of 0 selects the under-1-MiB object factory.
    		long fileSize = 0;
    		if (doc instanceof InMemoryDocument) {
    			fileSize = ((InMemoryDocument) doc).getBytes().length;
    		} else if (doc instanceof FileDocument) {
    			fileSize = ((FileDocument) doc).getFile().length();
    		}
    		
    		// True only below 1,048,576 bytes, the same threshold as createDSSValidator.
    		pdfValidtor.setPdfObjFactory(PdfSignatureObjectFactoryServiceLocator.getSignatureObjectFactory(fileSize < 1024 * 1024));
    		return new PadesValidatorImpl(verifier,  validator);
    	} else if (validator instanceof XMLDocumentValidator) {
    		return new XadesValidatorImpl(verifier, validator);
    	} else if (validator instanceof ASiCContainerWithCAdESValidator) {
    		return new AsicCadesValidatorImpl(verifier, validator);
    	} else if (validator instanceof ASiCContainerWithXAdESValidator) {
    		return new AsicXadesValidatorImpl(verifier, validator);
    	} 
    	
    	// Reached for DSS validators of other kinds, such as a detached time stamp.
    	return null;
	}

	/**
	 * Crea un validador de firmas CAdES.
	 * 
	 * @return validador de firmas CAdES
	 */
	public CadesValidator cadesValidator() {
		return new CadesValidatorImpl(verifier);
	}

	/**
	 * Crea un validador de firmas PAdES.
	 * 
	 * @return validador de firmas PAdES
	 */
	public PadesValidator padesValidator() {
		return new PadesValidatorImpl(verifier);
	}

	/**
	 * Crea un validador de firmas XAdES.
	 * 
	 * @return validador de firmas XAdES
	 */
	public XadesValidator xadesValidator() {
		return new XadesValidatorImpl(verifier);
	}

	/**
	 * Crea un validador de firmas S/MIME.
	 * 
	 * @return validador de firmas S/MIME
	 */
	public SMimeValidator smimeValidator() {
		return new SMIMEValidatorImpl(verifier);
	}
	
	/**
	 * Crea un validador de firmas AR (Acuse de Recibo).
	 * 
	 * @return validador de firmas AR (Acuse de Recibo).
	 */
	public SMimeValidator arValidator() {
		// AR receipts are handled by the S/MIME validator. This returns a new instance each time.
		return smimeValidator();
	}

	/**
	 * Establece la fuente de los certificados de confianza.
	 * 
	 * @param source
	 */
	public ValidatorFactory setTrustSource(CertificateSource source) {
		// Both constructors always create a verifier, so normally only the trusted sources are
		// replaced.
		if (verifier == null) {
			verifier = new ANFCertificateVerifier(source);
		}
    	verifier.setTrustedCertSources(source);
    	return this;
	}
	
	/**
	 * Establece las verificaciones en la lista de revocados.
	 * 
	 * @param useCRL
	 */
	public ValidatorFactory checkCRLRevocation(boolean useCRL) {
		if (verifier == null) {
			verifier = new ANFCertificateVerifier();
		}
		
		// 30 * 1000 = 30,000 ms for both the connection and socket timeouts. Passing false removes
		// CRL checking by clearing the source.
		if (useCRL) {
			CommonsDataLoader crlDataLoader = new CommonsDataLoader();
			crlDataLoader.setTimeoutConnection(30 * 1000);
			crlDataLoader.setTimeoutSocket(30 * 1000);
			OnlineCRLSource crlSource = new OnlineCRLSource(crlDataLoader);
			verifier.setCrlSource(crlSource);
		} else {
			verifier.setCrlSource(null);
		}
		return this;
	}
	
	/**
	 * Establece la fuente de CRL para las validaciones de revocados.
	 * 
	 * @param crlSource
	 */
	public ValidatorFactory setCRLSource(OnlineCRLSource crlSource) {
		if (verifier == null) {
			verifier = new ANFCertificateVerifier();
		}
		verifier.setCrlSource(crlSource);
		return this;
	}
	
	/**
	 * Activa o desactiva las validaciones de revocados por OCSP.
	 * 
	 * @param useOCSP
	 */
	public ValidatorFactory checkOCSPRevocation(boolean useOCSP) {
		if (verifier == null) {
			verifier = new ANFCertificateVerifier();
		}
		if (useOCSP) {
			// An existing source is kept, so one set through setOCSPSource is not replaced. A
			// fresh verifier is built only to borrow its default source.
			if (verifier.getOcspSource() == null) {
				// the source ANFCertificateVerifier sets up (timeouts, nonce alert)
				verifier.setOcspSource(new ANFCertificateVerifier().getOcspSource());
			}
		} else {
			// Validators already built keep the OCSP flag they computed at construction.
			verifier.setOcspSource(null);
		}
		return this;
	}
	
	/**
	 * Establece la fuente de OCSP para las validaciones de revocados.
	 * 
	 * @param ocspSource
	 */
	public ValidatorFactory setOCSPSource(OnlineOCSPSource ocspSource) {
		if (verifier == null) {
			verifier = new ANFCertificateVerifier();
		}
		verifier.setOcspSource(ocspSource);
		return this;
	}
	
	/**
	 * Construye validador DSS.
	 * 
	 * @param file
	 * @return
	 */
	public SignedDocumentValidator createDSSValidator(File file) {
		// This mirrors AbstractValidator.createDSSValidator but uses this factory's verifier.
		// Format errors propagate to the caller.
		DSSDocument document = new FileDocument(file);
		SignedDocumentValidator fileValidator = SignedDocumentValidator.fromDocument(document);
		fileValidator.setCertificateVerifier(verifier);
		fileValidator.setEnableEtsiValidationReport(true);
		fileValidator.setValidationLevel(ValidationLevel.ARCHIVAL_DATA);
		if (fileValidator instanceof PDFDocumentValidator) {
			PDFDocumentValidator pdfValidator = (PDFDocumentValidator) fileValidator;		
			pdfValidator.setPdfObjFactory(PdfSignatureObjectFactoryServiceLocator.getSignatureObjectFactory(file.length() < 1024 * 1024));
		}
		return fileValidator;
	}

	/**
	 * Construye un validador de estampas de tiempo detachadas.
	 * 
	 * @param timestamp
	 * @param files
	 * @return
	 */
	public DetachedTimestampValidator detachedTimestampValidator(byte[] timestamp, File... files) {
		DetachedTimestampValidator val = new DetachedTimestampValidator(new InMemoryDocument(timestamp));
		val.setCertificateVerifier(verifier);
		
		// A null or empty file list leaves detached contents unset. Each file becomes its own
		// detached document, in argument order.
		if (files != null && files.length > 0) {
			List<DSSDocument> list = new ArrayList<>();
			for (File file : files) {
				list.add(new FileDocument(file));
			}
			val.setDetachedContents(list);
		}
		return val;
	}

}
