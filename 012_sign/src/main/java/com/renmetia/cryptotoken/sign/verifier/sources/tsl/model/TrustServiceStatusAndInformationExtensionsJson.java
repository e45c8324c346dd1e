/*
 * Subclass of the DSS status type that adds a no-argument constructor passing a null builder to
 * the parent, alongside a constructor that forwards a builder.
 */
package com.renmetia.cryptotoken.sign.verifier.sources.tsl.model;

import eu.europa.esig.dss.model.tsl.TrustServiceStatusAndInformationExtensions;

public class TrustServiceStatusAndInformationExtensionsJson extends TrustServiceStatusAndInformationExtensions {

	public TrustServiceStatusAndInformationExtensionsJson() {
		super(null);
	}

	public TrustServiceStatusAndInformationExtensionsJson(TrustServiceStatusAndInformationExtensionsBuilder builder) {
		super(builder);
	}


}
