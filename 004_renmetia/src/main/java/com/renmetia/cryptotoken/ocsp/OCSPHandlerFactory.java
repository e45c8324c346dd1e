/*
 * Hands every caller the same OCSPHandlerImpl, created once when the class loads.
 */
package com.renmetia.cryptotoken.ocsp;

import com.renmetia.cryptotoken.ocsp.impl.OCSPHandlerImpl;

public class OCSPHandlerFactory {

    private static OCSPHandler ocspHandler = new OCSPHandlerImpl();

    public static OCSPHandler ocspHandler(){
        return ocspHandler;
    }

}
