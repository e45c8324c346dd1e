/*
 * Declares the mutable outcome of one certificate activation: XML, certificate request info,
 * verification result and success flag, plus the activation parameters, which expose no setter.
 */
package com.renmetia.cryptotoken.activation;

import com.renmetia.cryptotoken.activation.params.ActivationParams;
import com.renmetia.cryptotoken.sign.validation.VerificationResult;

public interface ActivationResult {
	public void setXml(String xml);
	
	public String getXml();
	
	public CertRequestInfo getCertReqInfo();

	public void setCertReqInfo(CertRequestInfo certReqInfo);
	
	public VerificationResult getVerificationResult();

	public void setVerificationResult(VerificationResult verificationResult);

	public boolean isResult();

	public void setResult(boolean result);
	
	ActivationParams getParams();
}
