/*
 * Preset S/MIME signature parameters for AR signing: only the certificate comes from the caller,
 * while the digest is fixed to SHA-256 and the level to CAdES baseline B.
 */
package com.renmetia.cryptotoken.sign.ar.params;

import com.renmetia.cryptotoken.sign.params.CertificateParams;
import com.renmetia.cryptotoken.sign.smime.params.SMimeSignatureParams;

import eu.europa.esig.dss.enumerations.DigestAlgorithm;
import eu.europa.esig.dss.enumerations.SignatureLevel;

public class ARSignatureParams extends SMimeSignatureParams implements ARParams{

	public ARSignatureParams(CertificateParams certificateParams) {
		// The fourth argument is passed as null, so any caller needing a value there must use
		// SMimeSignatureParams directly.
		super(certificateParams, DigestAlgorithm.SHA256, SignatureLevel.CAdES_BASELINE_B, null);
	}

}
