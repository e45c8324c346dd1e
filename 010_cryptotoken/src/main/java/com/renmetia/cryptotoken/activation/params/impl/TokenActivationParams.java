/*
 * Bundles the inputs for one token activation: the common settings and the TKManager are fixed by
 * the constructor, while the alias, policies, decoded sig-file result and CSR store are filled in
 * later through setters as the activation proceeds. The connect, one-password, request-URL and
 * forced-QSCD queries are not stored here. Each call reads them through from the
 * CommonActivationParams, so they reflect that object's current state.
 */
package com.renmetia.cryptotoken.activation.params.impl;

import com.renmetia.cryptotoken.activation.csr.CsrGenerationParams;
import com.renmetia.cryptotoken.activation.csr.params.PoliciesParams;
import com.renmetia.cryptotoken.activation.params.ActivationParams;
import com.renmetia.cryptotoken.activation.params.CommonActivationParams;
import com.renmetia.cryptotoken.activation.sig.SigFileDecodingResult;
import com.renmetia.cryptotoken.tkmanager.TKManager;

import java.io.File;

public class TokenActivationParams implements ActivationParams{

	/**
	 * Source for every delegated query below; the constructor does not check it, so a null value
	 * makes isConnect, isOnePassword, getRequestURL and isForcedQSCD throw NullPointerException.
	 */
	private CommonActivationParams commonActivationParams;
	private CsrGenerationParams csrGenerationParams;
	private String alias;
	private PoliciesParams policiesParams;
	private SigFileDecodingResult sigFileDecodingResult;
	private File csrStore;
	private TKManager token;

	public TokenActivationParams(CommonActivationParams commonActivationParams, TKManager token) {
		super();
		this.commonActivationParams = commonActivationParams;
		this.token = token;
	}
	
	@Override
	public String getAlias() {
		return alias;
	}

	@Override
	public void setAlias(String alias) {
		this.alias = alias;
	}

	@Override
	public PoliciesParams getPoliciesParams() {
		return policiesParams;
	}

	@Override
	public void setPoliciesParams(PoliciesParams policiesParams) {
		this.policiesParams = policiesParams;
	}

	@Override
	public SigFileDecodingResult getDecodeSigFileResult() {
		return sigFileDecodingResult;
	}

	@Override
	public void setDecodeSigFileResult(SigFileDecodingResult sigFileDecodingResult) {
		this.sigFileDecodingResult = sigFileDecodingResult;
	}

	/**
	 * Writes the same field as setDecodeSigFileResult, so either setter replaces whatever the
	 * other stored.
	 */
	public void setSigFileDecodingResult(SigFileDecodingResult sigFileDecodingResult) {
		this.sigFileDecodingResult = sigFileDecodingResult;
	}

	@Override
	public void setCsrStore(File csrStore) {
		this.csrStore = csrStore;
	}

	@Override
	public File getCsrStore() {
		return csrStore;
	}

	public CommonActivationParams getCommonActivationParams() {
		return commonActivationParams;
	}

	public CsrGenerationParams getCsrGenerationParams() {
		return csrGenerationParams;
	}

	@Override
	public boolean isConnect() {
		return this.commonActivationParams.isConnect();
	}

	@Override
	public boolean isOnePassword() {
		return this.commonActivationParams.isOnePassword();
	}

	@Override
	public String getRequestURL() {
		return this.commonActivationParams.getRequestURL();
	}

	@Override
	public boolean isForcedQSCD() {
		return this.commonActivationParams.isForcedQSCD();
	}
	
	/**
	 * Returns the token manager given to the constructor; no method here replaces it.
	 */
	@Override
	public TKManager token() {
		return token;
	}
	
	@Override
	public CommonActivationParams commonParams() {
		return commonActivationParams;
	}
}
