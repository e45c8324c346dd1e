/*
 * Static factory methods wrap either an ANFSignatureToken with a serial and alias, or a
 * CertificateInfo, into SignatureToken implementations, so callers only see the interface.
 */
package com.renmetia.cryptotoken.sign.token;

import com.renmetia.cryptotoken.api.sign.ANFSignatureToken;
import com.renmetia.cryptotoken.device.CertificateInfo;
import com.renmetia.cryptotoken.sign.token.impl.SignatureTokenCertInfo;
import com.renmetia.cryptotoken.sign.token.impl.SignatureTokenSerialAlias;

/**
 * Builder para entrega de SignatureTokens internos (api) de firma.
 */
public class SignatureTokenFactory {
    
    /**
     * Only this overload passes a PIN through to SignatureTokenSerialAlias; the next one builds
     * the same type without it.
     */
    public static SignatureToken buildFrom(ANFSignatureToken token, String serial, String alias, char[] pin) {
        return new SignatureTokenSerialAlias(token, serial, alias, pin);
    }
    
    public static SignatureToken buildFrom(ANFSignatureToken token, String serial, String alias) {
        return new SignatureTokenSerialAlias(token, serial, alias);
    }
    
    public static SignatureToken buildFrom(CertificateInfo info) {
        return new SignatureTokenCertInfo(info);
    }
    
}
