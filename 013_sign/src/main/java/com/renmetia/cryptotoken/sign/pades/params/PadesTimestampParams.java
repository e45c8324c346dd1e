/*
 * Carries the inputs for a PAdES timestamp: the superclass holds the timestamp source and digest
 * algorithm, and this class adds optional visible-signature settings that callers read back
 * through the getter.
 */
package com.renmetia.cryptotoken.sign.pades.params;

import com.renmetia.cryptotoken.sign.params.impl.TimeStampParamsImpl;

import eu.europa.esig.dss.enumerations.DigestAlgorithm;
import eu.europa.esig.dss.spi.x509.tsp.TSPSource;

public  class PadesTimestampParams extends TimeStampParamsImpl {
    /**
     * Stays null when built with the constructors that take no VisibleSignatureParams.
     */
    private VisibleSignatureParams visibleSignatureParams;

    public PadesTimestampParams(TSPSource tspSource, DigestAlgorithm digestAlgorithm) {
        super(tspSource, digestAlgorithm);
    }

    public PadesTimestampParams(TSPSource tspSource, VisibleSignatureParams visibleSignatureParams,
            DigestAlgorithm digestAlg) {
        super(tspSource, digestAlg);
        this.visibleSignatureParams = visibleSignatureParams;
    }

    /**
     * Goes through the one-argument constructor, so the digest algorithm is whatever the
     * one-argument superclass constructor sets.
     */
    public PadesTimestampParams(TSPSource tspSource, VisibleSignatureParams visibleSignatureParams) {
        this(tspSource);
        this.visibleSignatureParams = visibleSignatureParams;
    }

    public PadesTimestampParams(TSPSource tspSource) {
        super(tspSource);
    }

    public VisibleSignatureParams getVisibleSignatureParams() {
        return visibleSignatureParams;
    }
}
