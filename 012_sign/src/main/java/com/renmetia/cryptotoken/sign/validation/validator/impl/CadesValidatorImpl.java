/*
 * Validates CAdES signatures with the DSS library and works out whether their content is embedded.
 * verifySignatures validates the whole document once against the inherited validationPolicy,
 * stores the reports on the VerificationResult, and then adds one CadesSignatureResult per
 * signature found. getSignaturePackaging builds its own DSS validator from the file and inspects
 * the raw CMS of each signature. The SMIME and ASiC-CAdES validators in this package extend this
 * class.
 */
package com.renmetia.cryptotoken.sign.validation.validator.impl;

import com.renmetia.cryptotoken.sign.validation.VerificationResult;
import com.renmetia.cryptotoken.sign.validation.result.CadesSignatureResult;
import com.renmetia.cryptotoken.sign.validation.validator.AbstractValidator;
import com.renmetia.cryptotoken.sign.validation.validator.CadesValidator;
import com.renmetia.cryptotoken.sign.verifier.ANFCertificateVerifier;

import eu.europa.esig.dss.cades.validation.CAdESSignature;
import eu.europa.esig.dss.enumerations.SignaturePackaging;
import eu.europa.esig.dss.model.DSSDocument;
import eu.europa.esig.dss.spi.signature.AdvancedSignature;
import eu.europa.esig.dss.spi.signature.DefaultAdvancedSignature;
import eu.europa.esig.dss.validation.SignedDocumentValidator;
import eu.europa.esig.dss.validation.reports.Reports;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.bouncycastle.cms.CMSTypedData;

public class CadesValidatorImpl extends AbstractValidator<CadesSignatureResult> implements CadesValidator {

	public CadesValidatorImpl(ANFCertificateVerifier verifier) {
		super(verifier);
	}

	public CadesValidatorImpl(ANFCertificateVerifier verifier, SignedDocumentValidator validator) {
		super(verifier, validator);
	}


	@Override
	public void verifySignatures(SignedDocumentValidator validator, VerificationResult pvr) {
			Reports reports=validator.validateDocument(validationPolicy);
			pvr.setReportGenerator(reports);
			List<AdvancedSignature> signatures = validator.getSignatures();
			signatures.forEach(signature -> {
				// Each signature is cast to DefaultAdvancedSignature, so a signature of any other
				// type throws ClassCastException and stops the loop.
				DefaultAdvancedSignature sign=(DefaultAdvancedSignature)signature;
				CadesSignatureResult result = new CadesSignatureResult(verifier, reports, sign,isOCSPValidation());
				List<DSSDocument> originalDocuments = validator.getOriginalDocuments(signature);
				// Only the first original document is attached; a signature whose content cannot
				// be recovered keeps no original content rather than failing.
				if(!originalDocuments.isEmpty()) {
					result.setOriginalContent(originalDocuments.get(0));					
				}
				pvr.addSignatureResult(result);
			});
	}
	
	@Override
	public SignaturePackaging getSignaturePackaging(File file) throws IOException {
		SignedDocumentValidator validator=createDSSValidator(file);
		List<AdvancedSignature> signatures = validator.getSignatures();
		for (AdvancedSignature sign : signatures) {
			if (sign instanceof CAdESSignature) {
				CAdESSignature cades=(CAdESSignature)sign;
				CMSTypedData cmsSignedData = cades.getCmsSignedData().getSignedContent();
				if(cmsSignedData==null) {
					return SignaturePackaging.DETACHED;
				}
			}
		}
		return SignaturePackaging.ENVELOPING;
	}



}
