package com.renmetia.cryptotoken.sign;

import com.renmetia.cryptotoken.sign.params.TimestampParams;

import java.io.File;

/**
 * Timestamp signature interface
 */
public interface TimestampSignature<E extends TimestampParams> {

    /**
     * Include timestamp in the origin file and generate the destination file
     *
     * @param p
     *            Signature parameters
     * @param origin
     *            Origin file
     * @param digest
     *            Signed file
     */
    public void timestamp(E p, File origin, File digest);

}
