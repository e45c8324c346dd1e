package com.renmetia.cryptotoken.api.ocsp;

import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.cert.ocsp.BasicOCSPResp;

/**
 * Mutable holder pairing a certificate with its BasicOCSPResp, OCSP status string and any
 * Throwable raised during verification.
 */
public interface CertStatus {

	X509Certificate getCert();

	void setCert(X509Certificate cert);

	Throwable getVerifyError();

	void setVerifyError(Throwable verifyError);

	boolean isVerified();

	BasicOCSPResp getOcspResponse();

	void setOcspResponse(BasicOCSPResp ocspResponse);

	String getStatusOCSP();
	void setStatusOCSP(String statusOCSP);


	/*
	 * Devuelve la fecha de revocacion, null si el certificado no ha sido revocado
	 */
	Date getRevocationTime();

	OCSPValidationResult getOcspValidationResult();
}
