/*
 * Declares the XAdES signing contract, joining generic signing, timestamping and extension over
 * XadesParams, and adds a stream-based sign method.
 */
package com.renmetia.cryptotoken.sign;

import com.renmetia.cryptotoken.api.sign.ANFSignature;
import com.renmetia.cryptotoken.api.sign.ExtendSignature;
import com.renmetia.cryptotoken.sign.params.TimestampParams;
import com.renmetia.cryptotoken.sign.xades.params.XadesParams;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * XAdES signature interface
 */
public interface XadesSignature extends ANFSignature<XadesParams>, TimestampSignature<TimestampParams>, ExtendSignature<XadesParams> {

    /**
     * Signs the content read from the input stream using the parameters in p, writing the signed
     * result to dest.
     */
    void sign(XadesParams p, InputStream content, OutputStream dest);

}
