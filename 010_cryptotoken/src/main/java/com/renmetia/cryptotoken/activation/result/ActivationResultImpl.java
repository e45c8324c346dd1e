/*
 * Carries the outcome of an activation: a success flag that starts false, the parameters it ran
 * with, and the optional certificate-request info, XML and signature verification result that
 * callers set. toString renders a three-line summary of the flag, the first signature's integrity
 * and the XML.
 */
package com.renmetia.cryptotoken.activation.result;

import com.renmetia.cryptotoken.activation.ActivationResult;
import com.renmetia.cryptotoken.activation.CertRequestInfo;
import com.renmetia.cryptotoken.activation.params.ActivationParams;
import com.renmetia.cryptotoken.sign.validation.SignatureResult;
import com.renmetia.cryptotoken.sign.validation.VerificationResult;

public class ActivationResultImpl implements ActivationResult {

	private boolean result = false;
	private CertRequestInfo certReqInfo;
	private String xml;
	private VerificationResult verificationResult;
	private ActivationParams params;

	/**
	 * Leaves params null; use the other constructor when getParams must return the inputs.
	 */
	public ActivationResultImpl() {
	}

	public ActivationResultImpl(ActivationParams params) {
		this.params = params;
	}
	
	@Override
	public ActivationParams getParams() {
		return params;
	}

	@Override
	public void setXml(String xml){
		this.xml = xml;
	}

	@Override
	public String getXml(){
		return this.xml;
	}

	@Override
	public VerificationResult getVerificationResult() {
		return verificationResult;
	}

	@Override
	public void setVerificationResult(VerificationResult verificationResult) {
		this.verificationResult = verificationResult;
	}

	@Override
	public boolean isResult() {
		return result;
	}

	@Override
	public void setResult(boolean result) {
		this.result = result;
	}

	@Override
	public String toString() {

		StringBuilder sb = new StringBuilder();
		sb.append("result:"+this.result+"\n");
		// Only the first signature's integrity is reported, and a missing verification result or
		// an empty list both print no verification, e.g. result:false, sign verification:no
		// verification, xml:null.
		if(verificationResult==null||verificationResult.getSignatureResults().isEmpty()){
			sb.append("sign verification:no verification\n");
		}else{
			sb.append("sign verification:"+((SignatureResult) verificationResult.getSignatureResults().get(0)).isIntegrity()+"\n");
		}
		sb.append("xml:"+xml+"\n");

		return sb.toString();
	}

	@Override
	public CertRequestInfo getCertReqInfo() {
		return certReqInfo;
	}

	@Override
	public void setCertReqInfo(CertRequestInfo certReqInfo) {
		this.certReqInfo = certReqInfo;
	}

}
