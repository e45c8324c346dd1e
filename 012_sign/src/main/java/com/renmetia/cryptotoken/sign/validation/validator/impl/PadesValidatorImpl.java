/*
 * Validates PDF signatures with the DSS library and also collects the document's detached
 * timestamps. verifySignatures validates the document once against the inherited validationPolicy,
 * stores the reports on the VerificationResult, and adds one PadesSignatureResult per signature.
 * After that it wraps each detached timestamp token in a TimeStampData that carries the token's
 * own validity. Packaging is always reported as ENVELOPED, because the signature lives inside the
 * PDF.
 */
package com.renmetia.cryptotoken.sign.validation.validator.impl;

import com.renmetia.cryptotoken.log.Logger;
import com.renmetia.cryptotoken.sign.validation.TimeStampData;
import com.renmetia.cryptotoken.sign.validation.VerificationResult;
import com.renmetia.cryptotoken.sign.validation.result.PadesSignatureResult;
import com.renmetia.cryptotoken.sign.validation.tsu.TimeStampDataImpl;
import com.renmetia.cryptotoken.sign.validation.validator.AbstractValidator;
import com.renmetia.cryptotoken.sign.validation.validator.PadesValidator;
import com.renmetia.cryptotoken.sign.verifier.ANFCertificateVerifier;

import eu.europa.esig.dss.enumerations.SignaturePackaging;
import eu.europa.esig.dss.model.DSSDocument;
import eu.europa.esig.dss.spi.signature.AdvancedSignature;
import eu.europa.esig.dss.spi.signature.DefaultAdvancedSignature;
import eu.europa.esig.dss.spi.x509.tsp.TimestampToken;
import eu.europa.esig.dss.validation.SignedDocumentValidator;
import eu.europa.esig.dss.validation.reports.Reports;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.bouncycastle.tsp.TSPException;

public class PadesValidatorImpl extends AbstractValidator<PadesSignatureResult> implements PadesValidator {

	private static final Logger log = Logger.getLogger(PadesValidatorImpl.class);

	public PadesValidatorImpl(ANFCertificateVerifier verifier) {
		super(verifier);
	}

	public PadesValidatorImpl(ANFCertificateVerifier verifier, SignedDocumentValidator validator) {
		super(verifier, validator);
	}


	@Override
	public void verifySignatures(SignedDocumentValidator validator, VerificationResult pvr) {
		Reports reports=validator.validateDocument(validationPolicy);
		pvr.setReportGenerator(reports);
		List<AdvancedSignature> signatures = validator.getSignatures();

		signatures.forEach(signature -> {
			// The cast assumes DSS returns DefaultAdvancedSignature instances; any other type
			// throws ClassCastException and aborts the whole verification.
			DefaultAdvancedSignature sign=(DefaultAdvancedSignature)signature;
			PadesSignatureResult result = new PadesSignatureResult(verifier, reports, sign,isOCSPValidation());
			List<DSSDocument> originalDocuments = validator.getOriginalDocuments(signature);
			if(!originalDocuments.isEmpty()) {
				result.setOriginalContent(originalDocuments.get(0));					
			}
			pvr.addSignatureResult(result);
		});
		List<TimestampToken> detachedTimestamps = validator.getDetachedTimestamps();
		// Both a null list and an empty list skip timestamp handling, leaving the result with
		// signatures only.
		if(detachedTimestamps!=null && !detachedTimestamps.isEmpty()) {
			detachedTimestamps.forEach(tsp->{
				try {
					TimeStampData data=new TimeStampDataImpl(tsp,tsp.isValid(),isOCSPValidation());
					pvr.addTimestamp(data);
				} catch (TSPException e) {
					log.error(e);
				}
			});
		}
	}
	
	@Override
	public SignaturePackaging getSignaturePackaging(File file) throws IOException {
		return SignaturePackaging.ENVELOPED;
	}


}
