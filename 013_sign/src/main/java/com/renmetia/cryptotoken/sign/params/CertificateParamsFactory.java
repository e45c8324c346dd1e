/*
 * Builds CertificateParams either from a signature token, whose chain is read from the token, or
 * from a bare X509 certificate chain; both return a CertificateParamsImpl.
 */
package com.renmetia.cryptotoken.sign.params;

import com.renmetia.cryptotoken.sign.params.impl.CertificateParamsImpl;
import com.renmetia.cryptotoken.sign.token.SignatureToken;

import java.security.cert.X509Certificate;

public class CertificateParamsFactory {
    
    public static CertificateParams createCertificateParams(SignatureToken signToken){
        return new CertificateParamsImpl(signToken);
    }
    
    public static CertificateParams createCertificateParams(X509Certificate[]  chain){
        return new CertificateParamsImpl(chain);
    }
}
