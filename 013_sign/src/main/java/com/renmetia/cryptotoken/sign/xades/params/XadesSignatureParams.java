/*
 * Builds DSS XAdES signature parameters from a certificate, a digest algorithm, a signature level,
 * a packaging mode and optionally a policy and commitments. The constructors pass these values to
 * AbstractSignatureParams. This class supplies only createParameters, the XAdES-specific step that
 * creates the underlying DSS object.
 */
package com.renmetia.cryptotoken.sign.xades.params;

import com.renmetia.cryptotoken.sign.commitments.ANFCommitmentType;
import com.renmetia.cryptotoken.sign.params.CertificateParams;
import com.renmetia.cryptotoken.sign.params.impl.AbstractSignatureParams;

import eu.europa.esig.dss.enumerations.DigestAlgorithm;
import eu.europa.esig.dss.enumerations.SignatureLevel;
import eu.europa.esig.dss.enumerations.SignaturePackaging;
import eu.europa.esig.dss.model.Policy;
import eu.europa.esig.dss.xades.XAdESSignatureParameters;
import eu.europa.esig.dss.xades.XAdESTimestampParameters;

import java.util.List;

public class XadesSignatureParams extends AbstractSignatureParams<XAdESSignatureParameters,XAdESTimestampParameters> implements XadesParams {

	public XadesSignatureParams(final CertificateParams certificateParams, final XAdESSignatureParameters params) {
		super(certificateParams, params);
	}
	
	public XadesSignatureParams(CertificateParams certificateParams, DigestAlgorithm digestAlg, SignatureLevel level, SignaturePackaging packaging, Policy signaturePolicy, List<ANFCommitmentType> commitments) {
		super(certificateParams, digestAlg, level, packaging, signaturePolicy, commitments);
	}

	public XadesSignatureParams(CertificateParams certificateParams, DigestAlgorithm digestAlg, SignatureLevel level, SignaturePackaging packaging, Policy signaturePolicy) {
		super(certificateParams, digestAlg, level, packaging, signaturePolicy);
	}

	/**
	 * Same as the policy constructor, but with a null policy, so the signature is built without
	 * one.
	 */
	public XadesSignatureParams(CertificateParams certificateParams, DigestAlgorithm digestAlg, SignatureLevel level, SignaturePackaging packaging) {
		super(certificateParams, digestAlg, level, packaging, null);
	}

	@Override
	protected XAdESSignatureParameters createParameters() {
		final XAdESSignatureParameters params = new XAdESSignatureParameters();
		// One timestamp object is shared by the archive, content and signature timestamps. A
		// change to it through any of these setters affects all three.
		final XAdESTimestampParameters timestampParameters = new XAdESTimestampParameters(digestAlg);
		params.setArchiveTimestampParameters(timestampParameters);
		params.setContentTimestampParameters(timestampParameters);
		params.setSignatureTimestampParameters(timestampParameters);
		// XML o envueltas
		params.setEmbedXML(this.packaging == SignaturePackaging.ENVELOPING);

		return params;
	}
}
