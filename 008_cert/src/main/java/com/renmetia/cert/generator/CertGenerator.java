/*
 * A single-method contract: create the certificate request and keys using the given password,
 * which callers here may pass as null.
 */
package com.renmetia.cert.generator;

import com.renmetia.cert.generator.exception.CertGenerationException;

public interface CertGenerator {

    CertGenerationResult createCert(char[] password) throws CertGenerationException;
}
