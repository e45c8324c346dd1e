/*
 * Signs files with typed parameters, either directly or from a digest that digest returns and the
 * second sign overload accepts.
 */
package com.renmetia.cryptotoken.api.sign;

import java.io.File;

public interface ANFSignature<E extends SignParams> {

	void sign(E params, File docToSign, File sign);

	byte[] digest(E params, File docToDigest);
	
	void sign(E params, byte[] md, File docdDigeted, File sign);

	void setValidateIfCertIsQualified(boolean validate);

	void setValidateCertOCSPStatus(boolean validate);
}
