/*
 * Serves as the DSS private key entry by holding the signing certificate, its chain and the key's
 * encryption algorithm, and returns each as stored. It carries no private key material, and the
 * chain array is returned as the same reference it was given.
 */
package com.renmetia.cryptotoken.sign.params.impl;

import eu.europa.esig.dss.enumerations.EncryptionAlgorithm;
import eu.europa.esig.dss.model.DSSException;
import eu.europa.esig.dss.model.x509.CertificateToken;
import eu.europa.esig.dss.token.DSSPrivateKeyEntry;

public class DSSKeyInfo implements DSSPrivateKeyEntry {

    private CertificateToken certificate;
    private CertificateToken[] chain;
    private EncryptionAlgorithm encryptionAlg;
    
    public DSSKeyInfo(CertificateToken certificate, CertificateToken[] chain,
            EncryptionAlgorithm encryptionAlg) {
        this.certificate = certificate;
        this.chain = chain;
        this.encryptionAlg = encryptionAlg;
    }

    @Override
    public CertificateToken getCertificate() {
        return certificate;
    }

    @Override
    public CertificateToken[] getCertificateChain() {
        return chain;
    }

    @Override
    public EncryptionAlgorithm getEncryptionAlgorithm() throws DSSException {
        return encryptionAlg;
    }

}
