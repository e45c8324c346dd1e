/*
 * Plain holder for a policy validation outcome. All five values are set once by the constructor
 * and are read through the getters of PolicyValidationResult.
 */
package com.renmetia.cryptotoken.sign.validation.impl;

import com.renmetia.cryptotoken.sign.validation.PolicyValidationResult;

public class PolicyValidationResultImpl implements PolicyValidationResult {

	private boolean valid;
	/**
	 * Unlike valid, these four fields are package-private, so other classes in this package can
	 * read or overwrite them directly.
	 */
	String error;
	String id;
	String description;
	String url;

	public PolicyValidationResultImpl(boolean policyStatus, String error, String id, String description, String url) {
		// The policyStatus argument becomes the flag that isValid returns.
		this.valid = policyStatus;
		this.error = error;
		this.id = id;
		this.description = description;
		this.url = url;
	}

	@Override
	public boolean isValid() {
		return valid;
	}

	@Override
	public String getError() {
		return error;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public String getUrl() {
		return url;
	}
}
