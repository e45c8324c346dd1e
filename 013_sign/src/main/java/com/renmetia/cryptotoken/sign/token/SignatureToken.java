/*
 * Contract for a signing token: it signs DSS ToBeSigned data with a given digest algorithm and
 * private key entry, and exposes its certificate chain, serial, name, alias and underlying
 * ANFSignatureToken.
 */
package com.renmetia.cryptotoken.sign.token;

import com.renmetia.cryptotoken.api.sign.ANFSignatureToken;

import eu.europa.esig.dss.enumerations.DigestAlgorithm;
import eu.europa.esig.dss.model.DSSException;
import eu.europa.esig.dss.model.SignatureValue;
import eu.europa.esig.dss.model.ToBeSigned;
import eu.europa.esig.dss.token.DSSPrivateKeyEntry;

import java.security.cert.X509Certificate;

/**
 * SignatureToken framework para implementar dss sign token.
 */
public interface SignatureToken {

    SignatureValue sign(ToBeSigned toBeSigned, DigestAlgorithm digestAlgorithm, DSSPrivateKeyEntry keyInfo)
            throws DSSException;

    X509Certificate[] getSignCertificateChain();

    /**
     * SMimeSignatureImpl puts getSerial and getName into the signature part's description.
     */
    String getSerial();

    String getName();

    String getAlias();
    
    ANFSignatureToken getAnfToken();

}
