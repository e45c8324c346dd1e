package com.renmetia.cryptotoken.sign;

import com.renmetia.cryptotoken.api.sign.ANFSignature;
import com.renmetia.cryptotoken.api.sign.ExtendSignature;
import com.renmetia.cryptotoken.sign.cades.params.CadesParams;
import com.renmetia.cryptotoken.sign.params.TimestampParams;

import java.io.OutputStream;

/**
 * CAdES signature interface
 */
public interface CadesSignature extends ANFSignature<CadesParams>, TimestampSignature<TimestampParams>, ExtendSignature<CadesParams> {

    /**
     * Generates a detached signature of the content
     *
     * @param p
     *            Signature parameters
     * @param content
     *            the content to sign
     * @param dest
     *            the destination stream
     */
    void signDetached(CadesParams p, byte[] content, OutputStream dest);

}
