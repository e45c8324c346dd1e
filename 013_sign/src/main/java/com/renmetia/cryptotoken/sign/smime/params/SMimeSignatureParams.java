/*
 * S/MIME signing parameters built on CadesSignatureParams, with the packaging always set to
 * DETACHED whatever the caller wants. They also carry a free-text mention exposed through
 * SMimeParams, which is null until it is set.
 */
package com.renmetia.cryptotoken.sign.smime.params;

import com.renmetia.cryptotoken.sign.cades.params.CadesSignatureParams;
import com.renmetia.cryptotoken.sign.params.CertificateParams;

import eu.europa.esig.dss.enumerations.DigestAlgorithm;
import eu.europa.esig.dss.enumerations.SignatureLevel;
import eu.europa.esig.dss.enumerations.SignaturePackaging;
import eu.europa.esig.dss.model.Policy;

/**
 * Parametros de firma S/MIME: CMS separado (el contenido va en su propia parte MIME).
 */
public class SMimeSignatureParams extends CadesSignatureParams implements SMimeParams {

	/**
	 * Plain text value, stored without checks and not passed to the CAdES parameters by this
	 * class.
	 */
	private String mention;

	public SMimeSignatureParams(CertificateParams certificateParams, DigestAlgorithm digestAlg, SignatureLevel level, Policy signaturePolicy) {
		// Packaging is not a constructor argument: each instance is detached, with the signed
		// content left outside the CMS structure.
		super(certificateParams, digestAlg, level, SignaturePackaging.DETACHED, signaturePolicy);
	}

	@Override
	public String getMention() {
		return mention;
	}

	@Override
	public void setMention(String mention) {
		this.mention = mention;
	}
}
