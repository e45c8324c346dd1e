/*
 * Extends an already signed file into a separate output file, using typed parameters.
 */
package com.renmetia.cryptotoken.api.sign;

import java.io.File;

public interface ExtendSignature<E extends SignParams> {

	void extend(E eSignParams, File docSigned, File docSignedExtended);
	
}
