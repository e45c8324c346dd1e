/*
 * Checked exception with a fixed message, used to report a certificate that arrives without a
 * chain.
 */
package com.renmetia.cert.utils;

class CertWhitoutChainException  extends Exception{
    public CertWhitoutChainException() {
        super( "certificate with no chain" );
    }
    
}
