/*
 * Holds CAdES signature settings for an ASiC container, built either from a caller's
 * ASiCWithCAdESSignatureParameters or from a digest algorithm, level and container type. Fresh
 * parameters come from createParameters, which defaults the container to ASiC_E. The three
 * building constructors then overwrite that default with the container type passed in, while the
 * wrapping constructor keeps whatever the given object carries.
 */
package com.renmetia.cryptotoken.sign.asic.params;

import com.renmetia.cryptotoken.sign.commitments.ANFCommitmentType;
import com.renmetia.cryptotoken.sign.params.CertificateParams;

import eu.europa.esig.dss.asic.cades.ASiCWithCAdESSignatureParameters;
import eu.europa.esig.dss.cades.signature.CAdESTimestampParameters;
import eu.europa.esig.dss.enumerations.ASiCContainerType;
import eu.europa.esig.dss.enumerations.DigestAlgorithm;
import eu.europa.esig.dss.enumerations.SignatureLevel;
import eu.europa.esig.dss.model.Policy;

import java.util.List;

public class AsicCadesSignatureParams extends AsicAbstractSignatureParams<ASiCWithCAdESSignatureParameters,CAdESTimestampParameters> {

	public AsicCadesSignatureParams(CertificateParams certificateParams, ASiCWithCAdESSignatureParameters params) {
		super(certificateParams, params);
	}
	
	public AsicCadesSignatureParams(CertificateParams certificateParams, DigestAlgorithm digestAlg,
			SignatureLevel level,ASiCContainerType containerType, Policy signaturePolicy, List<ANFCommitmentType> commitments) {
		super(certificateParams, digestAlg, level, signaturePolicy, commitments);
		// Runs after super returns and relies on the parameters object already existing by then;
		// the passed type replaces the ASiC_E default set in createParameters.
		getParameters().aSiC().setContainerType(containerType);
	}

	public AsicCadesSignatureParams(CertificateParams certificateParams, DigestAlgorithm digestAlg,
			SignatureLevel level, ASiCContainerType containerType,Policy signaturePolicy) {
		super(certificateParams, digestAlg, level, signaturePolicy);
		getParameters().aSiC().setContainerType(containerType);
	}


	public AsicCadesSignatureParams(CertificateParams certificateParams, DigestAlgorithm digestAlg,
			SignatureLevel level, ASiCContainerType containerType) {
		super(certificateParams, digestAlg, level);
		getParameters().aSiC().setContainerType(containerType);
	}

	/**
	 * Reads the inherited digestAlg field, so that field must already be set when this method
	 * runs.
	 */
	@Override
	protected ASiCWithCAdESSignatureParameters createParameters() {
		ASiCWithCAdESSignatureParameters aSiCWithCAdESSignatureParameters = new ASiCWithCAdESSignatureParameters();
		aSiCWithCAdESSignatureParameters.aSiC().setContainerType(ASiCContainerType.ASiC_E);
	    CAdESTimestampParameters timestampParameters = new CAdESTimestampParameters(digestAlg);
	    // One timestamp parameters object serves the archive, content and signature timestamps, so
	    // changing its settings through any one of the three changes all three.
	    aSiCWithCAdESSignatureParameters.setArchiveTimestampParameters(timestampParameters);
	    aSiCWithCAdESSignatureParameters.setContentTimestampParameters(timestampParameters);
	    aSiCWithCAdESSignatureParameters.setSignatureTimestampParameters(timestampParameters);
	    return aSiCWithCAdESSignatureParameters;
	}

}
