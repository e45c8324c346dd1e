/*
 * Supplies the DSS CAdES parameter object for the shared signature-parameter base class, which
 * receives the certificate, digest algorithm, level, packaging and optional policy. The only
 * CAdES-specific work is the parameter factory method, which attaches timestamp settings for the
 * archive, content and signature timestamps.
 */
package com.renmetia.cryptotoken.sign.cades.params;

import com.renmetia.cryptotoken.sign.params.CertificateParams;
import com.renmetia.cryptotoken.sign.params.impl.AbstractSignatureParams;

import eu.europa.esig.dss.cades.CAdESSignatureParameters;
import eu.europa.esig.dss.cades.signature.CAdESTimestampParameters;
import eu.europa.esig.dss.enumerations.DigestAlgorithm;
import eu.europa.esig.dss.enumerations.SignatureLevel;
import eu.europa.esig.dss.enumerations.SignaturePackaging;
import eu.europa.esig.dss.model.Policy;

public class CadesSignatureParams extends AbstractSignatureParams<CAdESSignatureParameters, CAdESTimestampParameters> implements CadesParams {

	public CadesSignatureParams(CertificateParams certificateParams, DigestAlgorithm digestAlg, SignatureLevel level, SignaturePackaging packaging, Policy signaturePolicy){
		super(certificateParams, digestAlg, level, packaging, signaturePolicy);
	}
	
	/**
	 * Same as the full constructor but passes a null signature policy to the base class.
	 */
	public CadesSignatureParams(CertificateParams certificateParams, DigestAlgorithm digestAlg, SignatureLevel level, SignaturePackaging packaging){
		super(certificateParams, digestAlg, level, packaging, null);
	}


	@Override
	protected CAdESSignatureParameters createParameters() {	
		CAdESSignatureParameters cAdESSignatureParameters = new CAdESSignatureParameters();
		// Built from the inherited digestAlg field, so every timestamp digest follows whatever
		// digest algorithm that field holds when this method runs.
		CAdESTimestampParameters timestampParameters = new CAdESTimestampParameters(digestAlg);
		// One timestamp parameter object is handed to all three setters, so the archive, content
		// and signature timestamps start from identical settings.
		cAdESSignatureParameters.setArchiveTimestampParameters(timestampParameters);
		cAdESSignatureParameters.setContentTimestampParameters(timestampParameters);
		cAdESSignatureParameters.setSignatureTimestampParameters(timestampParameters);
		return cAdESSignatureParameters;
	}

}
