/*
 * Pairs a timestamp source with the digest algorithm to use with it.
 */
package com.renmetia.cryptotoken.sign.params;

import eu.europa.esig.dss.enumerations.DigestAlgorithm;
import eu.europa.esig.dss.spi.x509.tsp.TSPSource;

public interface TimestampParams {

    public DigestAlgorithm getDigestAlg();

    public TSPSource getTspSource();
    
}
