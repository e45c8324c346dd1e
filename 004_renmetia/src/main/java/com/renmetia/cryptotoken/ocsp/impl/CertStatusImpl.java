/*
 * Carries the outcome of checking one certificate. It holds either a verification flag with an
 * optional error, or an OCSP basic response with a status text and a validation result built from
 * that response. Each constructor fills one of these two groups, and the setters let callers
 * complete or replace them later. getRevocationTime reads the revocation date back from the stored
 * response.
 */
package com.renmetia.cryptotoken.ocsp.impl;

import com.renmetia.cryptotoken.api.ocsp.CertStatus;
import com.renmetia.cryptotoken.api.ocsp.OCSPValidationResult;

import java.io.Serializable;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;

/**
 * The status of a certificate including whether it has been verified and the
 * X509Certificate details.
 */
public class CertStatusImpl implements CertStatus, Serializable {

	private static final long serialVersionUID = 1L;
	X509Certificate cert;
	Throwable verifyError;
	boolean verified;
	private BasicOCSPResp ocspResponse;
	private String statusOCSP;
	
	/**
	 * Derived from ocspResponse and rebuilt whenever the response is set through setOcspResponse
	 * or a constructor with a non-null response, so the two stay paired.
	 */
	private OCSPValidationResult ocspResult;

	public CertStatusImpl() {
	}

	/**
	 * Any status that carries an error is marked as not verified.
	 */
	public CertStatusImpl(final X509Certificate cert, final Throwable e) {
		this.cert = cert;
		this.verifyError = e;
		this.verified = false;
	}

	/**
	 * Chains to the error constructor with a null error, then overrides the flag.
	 */
	public CertStatusImpl(final X509Certificate cur, final boolean verified) {
		this(cur, (Throwable) null);
		this.verified = verified;
	}

	/**
	 * The validation result is built only for a non-null response; verified keeps its default of
	 * false here.
	 */
	public CertStatusImpl(final X509Certificate cur, final BasicOCSPResp oCSPResp, String status) {
		this.cert = cur;
		this.ocspResponse = oCSPResp;
		if (oCSPResp != null) {
			this.ocspResult = new OCSPValidationResultImpl(oCSPResp);
		}
		this.statusOCSP = status;
	}

	public X509Certificate getCert() {
		return cert;
	}

	public void setCert(X509Certificate cert) {
		this.cert = cert;
	}

	public Throwable getVerifyError() {
		return verifyError;
	}

	public void setVerifyError(Throwable verifyError) {
		this.verifyError = verifyError;
	}

	public boolean isVerified() {
		return verified;
	}

	/**
	 * @return the ocspResponse
	 */
	public BasicOCSPResp getOcspResponse() {
		return ocspResponse;
	}

	/**
	 * @param ocspResponse
	 *            the ocspResponse to set
	 */
	public void setOcspResponse(final BasicOCSPResp ocspResponse) {
		// Unlike the constructor, this rebuilds the validation result even when the response is
		// null.
		this.ocspResponse = ocspResponse;
		this.ocspResult = new OCSPValidationResultImpl(ocspResponse);
	}
	
	public String getStatusOCSP() {
		return statusOCSP;
	}
	
	public void setStatusOCSP(String statusOCSP) {
		this.statusOCSP = statusOCSP;
	}
	
	/**
	 * Reads only the first SingleResp. It returns null when there is no response, no entries, or a
	 * status other than RevokedStatus, such as good or unknown.
	 */
	public Date getRevocationTime() {
		Date revocationTime = null;
		final BasicOCSPResp ocspResp = getOcspResponse();
		if(ocspResp != null) {
			final SingleResp[] responses = ocspResp.getResponses();
			if(responses != null && responses.length >= 1) {
				final SingleResp response = responses[0];
				final CertificateStatus ocspStatus = response.getCertStatus();
				if(ocspStatus != null
						&& ocspStatus instanceof RevokedStatus) {
					final RevokedStatus revokedStatus = (RevokedStatus) ocspStatus;
					revocationTime = revokedStatus.getRevocationTime();
				}
			}
		}
		return revocationTime;
	}
	
	public OCSPValidationResult getOcspValidationResult() {
		return this.ocspResult;
	}

}
