package com.renmetia.cryptotoken.activation.csr.params;

/**
 * Implemented by DirectoriesParams, ExtKeyUsagesParams and ExtensionsParams, among others.
 */
public interface EncodableParams {
	// Marker interface for the params taken by the builders
}
