/*
 * Prepares a PDF for PAdES signing with DSS and returns the data to be signed. configure(params,
 * src) applies the TSP source and signing date and resolves the signing certificate. That
 * certificate is either validated through PadesSignatureImpl or taken straight from the
 * certificate parameters. The method then prepares the visible-signature appearance and PDF object
 * factory on the shared PAdESService and stores the source file as the document. build runs that
 * configuration and then asks the service for the bytes to sign. The document and object factory
 * stay in fields between calls, and clear deletes the object factory's temporary files afterwards.
 */
package com.renmetia.cryptotoken.sign.pades;

import com.renmetia.cryptotoken.api.sign.exception.ANFSignatureException;
import com.renmetia.cryptotoken.api.tkmanager.exception.ANFCertificateException;
import com.renmetia.cryptotoken.sign.cert.SignatureCertValidation;
import com.renmetia.cryptotoken.sign.pades.factory.PdfBoxSignatureObjectFactory;
import com.renmetia.cryptotoken.sign.pades.factory.PdfSignatureObjectFactory;
import com.renmetia.cryptotoken.sign.pades.params.PadesParams;
import com.renmetia.cryptotoken.sign.pades.params.VisibleSignatureParams;
import com.renmetia.cryptotoken.sign.pades.visible.PdfBoxCustomNativeSignatureDrawerFactory;
import com.renmetia.cryptotoken.sign.params.CertificateParams;

import eu.europa.esig.dss.model.DSSDocument;
import eu.europa.esig.dss.model.DSSException;
import eu.europa.esig.dss.model.FileDocument;
import eu.europa.esig.dss.model.ToBeSigned;
import eu.europa.esig.dss.pades.PAdESSignatureParameters;
import eu.europa.esig.dss.pades.signature.PAdESService;
import eu.europa.esig.dss.pdf.pdfbox.visible.PdfBoxSignatureDrawerFactory;
import eu.europa.esig.dss.pdf.pdfbox.visible.defaultdrawer.PdfBoxDefaultSignatureDrawerFactory;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.apache.commons.io.FileUtils;

public class PadesDataToSignService {
	File tmpDir = null;
	PdfSignatureObjectFactory pdfObjFactory = null;
	PAdESService service;
	DSSDocument toBeSigned;
	PadesSignatureImpl signImpl;
	/**
	 * When true, the signing certificate goes through SignatureCertValidation; when false, it is
	 * read from the certificate parameters unchecked.
	 */
	private boolean validateSignCert = true;

	public PadesDataToSignService(PadesSignatureImpl signImpl){
		this.signImpl = signImpl;
		// The service uses the signature implementation's common certificate verifier, and its TSP
		// source and PDF object factory are replaced on every configure call.
		service = new PAdESService(signImpl.getCommonCertificateVerifier());
	}



	public ToBeSigned build(PadesParams params, File src){
		PAdESSignatureParameters parameters = configure(params, src);
		// toBeSigned was just set by configure, so this always signs the file passed in src.
		return service.getDataToSign(toBeSigned, parameters);
	}

	public PAdESSignatureParameters configure(PadesParams params, File src) {
		PAdESSignatureParameters parameters = configure(params);
		CertificateParams certificateParams = params.getCertificateParams();
		X509Certificate signCert = null;
		if(validateSignCert){
			SignatureCertValidation signCertValidation = signImpl.validateSignCert(certificateParams);
			signCert = signCertValidation.getCertificate();
		} else {
			signCert = certificateParams.getSignCert().getCertificate();
		}
		// Fails with ERR_NO_VALID_SIGN_CERT when no certificate was resolved or the parameters
		// carry no certificate chain.
		if(signCert == null 
				|| parameters.getCertificateChain() == null
				|| parameters.getCertificateChain().isEmpty()){
			throw new ANFCertificateException("ERR_NO_VALID_SIGN_CERT");
		}
		VisibleSignatureParams vp = params.getVisibleParams();
		Object obj = vp;
		// Without visible parameters a fresh object is locked, which excludes no other thread;
		// with them, threads sharing one VisibleSignatureParams instance cannot interleave its
		// initialisation.
		if(null == vp){
			obj = new Object();
		}
		synchronized(obj){
			configureVisibleParams(params, parameters, signCert, vp);
			Object drawerFactory = null;
			// The custom native drawer is used only for visible parameters not in image-text mode;
			// image-text mode and invisible signatures both get the default DSS drawer.
			if(vp != null && !vp.isImageText()){
				drawerFactory = new PdfBoxCustomNativeSignatureDrawerFactory(vp);
			} else {
				drawerFactory = new PdfBoxDefaultSignatureDrawerFactory();
			}
			// The flag is true only for files under 1,048,576 bytes; a 500 KB PDF passes true, a 2
			// MB PDF false.
			pdfObjFactory = new PdfBoxSignatureObjectFactory((PdfBoxSignatureDrawerFactory)drawerFactory, src.length() < 1024*1024);
			service.setPdfObjFactory(pdfObjFactory);
		}
		this.toBeSigned = new FileDocument(src);
		return parameters;
	}



	public void setValidateSignCert(boolean validateSignCert) {
		this.validateSignCert = validateSignCert;
	}

	/**
	 * Sets the signing date to now; when called through configure(params, src),
	 * configureVisibleParams overwrites it a moment later.
	 */
	public PAdESSignatureParameters configure(PadesParams params) {
		service.setTspSource(params.getTspSource());
		PAdESSignatureParameters parameters = params.getParameters();
		Date signDate = new Date();
		parameters.bLevel().setSigningDate(signDate);
		return parameters;
	}

	private void configureVisibleParams(PadesParams params, PAdESSignatureParameters parameters, X509Certificate signCert, VisibleSignatureParams vp) {
		Date signDate = new Date();
		parameters.bLevel().setSigningDate(signDate);
		//VisibleSignature
		if(vp != null && null == vp.getText()){
			// Only generates the standard text when visible parameters exist but carry no text,
			// using the same date as the signing date and the resolved certificate.
			params.setStandardVisibleText(signDate, signCert);
		}
		if(vp != null){
			vp.init();	
		}
		// Image-text mode requires an image; without one signing stops with ERR_NO_VISIBLE_IMAGE
		// wrapped in a DSSException.
		if( vp != null && vp.isImageText()) {
			DSSDocument image = vp.getImageParameters().getImage();
			if(null == image ){
				throw new ANFSignatureException(new DSSException("ERR_NO_VISIBLE_IMAGE"));
			}
		}
	}

	/**
	 * Safe to call before configure: each cleanup step is skipped when its field is still null.
	 */
	public void clear(){
		if(pdfObjFactory != null){
			pdfObjFactory.clearTempFiles();
		}
		if(tmpDir != null){
			FileUtils.deleteQuietly(tmpDir);
		}
	}
}
