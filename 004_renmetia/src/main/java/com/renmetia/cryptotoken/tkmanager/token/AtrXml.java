package com.renmetia.cryptotoken.tkmanager.token;

import com.renmetia.cryptotoken.config.AtrObject;

import java.io.IOException;

/**
 *  Interface to get the information of a token
 *  from its atr.
 *
 */
public interface AtrXml {

    /**
     * Returns a AtrObject which contains token information
     */
    public AtrObject getAtrObject (byte[] atr) throws IOException;

}
