/*
 * Defines the certificate side of signing: the signing certificate, its chain as both a list and
 * an array, the DSS key entry built from them, the signature token they came from, a certificate
 * validation hook and the timestamp source.
 */
package com.renmetia.cryptotoken.sign.params;

import com.renmetia.cryptotoken.sign.cert.SignatureCertValidation;
import com.renmetia.cryptotoken.sign.token.SignatureToken;

import eu.europa.esig.dss.model.x509.CertificateToken;
import eu.europa.esig.dss.spi.x509.tsp.TSPSource;
import eu.europa.esig.dss.token.DSSPrivateKeyEntry;

import java.util.List;

public interface CertificateParams {

    void setToken(SignatureToken token);

    DSSPrivateKeyEntry getKeyInfo();

    public SignatureToken getSignatureToken();

    public void setSignCertValidation(SignatureCertValidation validateSignCert);

    public SignatureCertValidation getSignCertValidation();

    public List<CertificateToken> getCertificates();

    public CertificateToken[] getCertChain();

    public TSPSource getTspSource();

    public CertificateToken getSignCert();

    void setTspSource(TSPSource tspSource);
    
    
}
