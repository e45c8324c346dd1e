/*
 * Resolves an error code to localized text through the shared Confis bundle.
 */
package com.renmetia.cryptotoken.credentials;

import com.renmetia.cryptotoken.config.Confis;

public class CredentialErrorTranslator {
	
	public static String translateErrorMessage(String errorCode) {
		return Confis.get().getString(errorCode);
	}

}
