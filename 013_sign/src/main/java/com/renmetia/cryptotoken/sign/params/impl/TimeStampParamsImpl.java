/*
 * Holds a timestamp source and a digest algorithm, both fixed at construction.
 */
package com.renmetia.cryptotoken.sign.params.impl;

import com.renmetia.cryptotoken.sign.params.TimestampParams;

import eu.europa.esig.dss.enumerations.DigestAlgorithm;
import eu.europa.esig.dss.spi.x509.tsp.TSPSource;

public class TimeStampParamsImpl implements TimestampParams {

    private TSPSource tspSource;
    private DigestAlgorithm digestAlg;
    
    /**
     * Defaults the digest algorithm to SHA-256 when only a source is given.
     */
    public TimeStampParamsImpl(TSPSource tspSource){
        this(tspSource, DigestAlgorithm.SHA256);
    }
    
    public TimeStampParamsImpl(TSPSource tspSource, DigestAlgorithm digestAlg){
        // Neither argument is checked, so null values are stored and returned as is.
        this.tspSource = tspSource;
        this.digestAlg = digestAlg;
    }
    
    
    @Override
    public TSPSource getTspSource() {
        return tspSource;
    }

    @Override
    public DigestAlgorithm getDigestAlg() {
        return digestAlg;
    }

}
