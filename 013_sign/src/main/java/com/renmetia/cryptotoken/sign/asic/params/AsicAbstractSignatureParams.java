/*
 * Base for ASiC signature parameter holders, generic over the DSS parameter type P and its
 * timestamp parameter type T. Each of its four constructors forwards to the shared superclass, and
 * the three that take a digest algorithm and level always pass null in the superclass's fourth
 * slot. Subclasses then only need to add container-specific settings.
 */
package com.renmetia.cryptotoken.sign.asic.params;

import com.renmetia.cryptotoken.sign.SignatureParams;
import com.renmetia.cryptotoken.sign.commitments.ANFCommitmentType;
import com.renmetia.cryptotoken.sign.params.CertificateParams;
import com.renmetia.cryptotoken.sign.params.impl.AbstractSignatureParams;

import eu.europa.esig.dss.enumerations.DigestAlgorithm;
import eu.europa.esig.dss.enumerations.SignatureLevel;
import eu.europa.esig.dss.model.Policy;
import eu.europa.esig.dss.model.SerializableTimestampParameters;
import eu.europa.esig.dss.signature.AbstractSignatureParameters;

import java.util.List;

public abstract class AsicAbstractSignatureParams<P extends AbstractSignatureParameters<T>,T extends SerializableTimestampParameters>
		extends AbstractSignatureParams<P, T> implements SignatureParams<P> {
	protected AsicAbstractSignatureParams(CertificateParams certificateParams, DigestAlgorithm digestAlg,
			SignatureLevel level, Policy signaturePolicy, List<ANFCommitmentType> commitments) {
		super(certificateParams, digestAlg, level, null, signaturePolicy, commitments);
	}

	protected AsicAbstractSignatureParams(CertificateParams certificateParams, DigestAlgorithm digestAlg,
			SignatureLevel level, Policy signaturePolicy) {
		super(certificateParams, digestAlg, level, null, signaturePolicy);
	}


	protected AsicAbstractSignatureParams(CertificateParams certificateParams, DigestAlgorithm digestAlg,
			SignatureLevel level) {
		super(certificateParams, digestAlg, level, null);
	}
	
	/**
	 * Wraps a DSS parameters object the caller already built, instead of having one created from a
	 * digest algorithm and level.
	 */
	protected AsicAbstractSignatureParams(CertificateParams certificateParams, P params) {
		super(certificateParams, params);
	}

}
