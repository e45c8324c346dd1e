package com.renmetia.cryptotoken.sign;

import com.renmetia.cryptotoken.api.sign.ANFSignature;
import com.renmetia.cryptotoken.api.sign.ExtendSignature;
import com.renmetia.cryptotoken.sign.pades.params.PadesParams;
import com.renmetia.cryptotoken.sign.pades.params.PadesTimestampParams;

import java.io.File;
import java.io.OutputStream;

/**
 * PAdES signature interface
 */
public interface PadesSignature extends ANFSignature<PadesParams>, TimestampSignature<PadesTimestampParams>,
                ExtendSignature<PadesParams> {

    /**
     * Applies digest and signature to origin file and generate the destination file. Previously it's needed to call to
     * {@link #digest(PadesParams, File, OutputStream)}
     *
     * @param p
     *            Signature parameters
     * @param digest
     *            The digest previously generated for the origin file
     * @param signature
     *            The signature non encoded
     * @param origin
     *            Origin file
     * @param dest
     *            Destination file
     */
    void sign(PadesParams p, byte[] digest, byte[] signature, File origin, File dest);

    /**
     * Returns the digest of the origin file to be signed
     *
     * @param p
     *            Signature parameters
     * @param origin
     *            Origin file
     * @param tsDigest
     *            output stream for the digest data
     * @return the digest
     */
    byte[] digest(PadesParams p, File origin, OutputStream tsDigest);

}
