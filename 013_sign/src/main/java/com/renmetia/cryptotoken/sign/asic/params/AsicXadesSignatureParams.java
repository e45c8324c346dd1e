/*
 * Holds XAdES signature settings for an ASiC container, mirroring the CAdES variant but building
 * ASiCWithXAdESSignatureParameters and XAdES timestamp parameters. Parameters made by
 * createParameters start as ASiC_E. Each constructor that takes a container type sets it
 * afterwards on the object returned by getParameters(), while the wrapping constructor keeps the
 * container type the given object already has.
 */
package com.renmetia.cryptotoken.sign.asic.params;

import com.renmetia.cryptotoken.sign.commitments.ANFCommitmentType;
import com.renmetia.cryptotoken.sign.params.CertificateParams;

import eu.europa.esig.dss.asic.xades.ASiCWithXAdESSignatureParameters;
import eu.europa.esig.dss.enumerations.ASiCContainerType;
import eu.europa.esig.dss.enumerations.DigestAlgorithm;
import eu.europa.esig.dss.enumerations.SignatureLevel;
import eu.europa.esig.dss.model.Policy;
import eu.europa.esig.dss.xades.XAdESTimestampParameters;

import java.util.List;

public class AsicXadesSignatureParams extends AsicAbstractSignatureParams<ASiCWithXAdESSignatureParameters,XAdESTimestampParameters> {
	/**
	 * Takes the given DSS object as is; no container type is set here.
	 */
	public AsicXadesSignatureParams(CertificateParams certificateParams, ASiCWithXAdESSignatureParameters params) {
		super(certificateParams, params);
	}

	public AsicXadesSignatureParams(CertificateParams certificateParams, DigestAlgorithm digestAlg,
			SignatureLevel level, ASiCContainerType containerType, Policy signaturePolicy, List<ANFCommitmentType> commitments) {
		super(certificateParams, digestAlg, level, signaturePolicy, commitments);
		// Overrides the ASiC_E default from createParameters with the caller's choice; this works
		// only because the superclass constructor has already made the parameters available.
		getParameters().aSiC().setContainerType(containerType);
	}
	
	public AsicXadesSignatureParams(CertificateParams certificateParams, DigestAlgorithm digestAlg,
			SignatureLevel level, ASiCContainerType containerType, Policy signaturePolicy) {
		super(certificateParams, digestAlg, level, signaturePolicy);
		getParameters().aSiC().setContainerType(containerType);
	}

	public AsicXadesSignatureParams(CertificateParams certificateParams, DigestAlgorithm digestAlg,
			SignatureLevel level, ASiCContainerType containerType) {
		super(certificateParams, digestAlg, level);
		getParameters().aSiC().setContainerType(containerType);
	}

	@Override
	protected ASiCWithXAdESSignatureParameters createParameters() {
		ASiCWithXAdESSignatureParameters aSiCWithCAdESSignatureParameters = new ASiCWithXAdESSignatureParameters();
		aSiCWithCAdESSignatureParameters.aSiC().setContainerType(ASiCContainerType.ASiC_E);
	    // Built with the inherited digestAlg; the same instance then serves as archive, content
	    // and signature timestamp parameters, so all three share one configuration.
	    XAdESTimestampParameters timestampParameters = new XAdESTimestampParameters(digestAlg);
	    aSiCWithCAdESSignatureParameters.setArchiveTimestampParameters(timestampParameters);
	    aSiCWithCAdESSignatureParameters.setContentTimestampParameters(timestampParameters);
	    aSiCWithCAdESSignatureParameters.setSignatureTimestampParameters(timestampParameters);
	    return aSiCWithCAdESSignatureParameters;
	}

}
