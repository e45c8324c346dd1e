/*
 * Derives all certificate-side signing data from one X509 chain, taken either directly or from a
 * SignatureToken. setCertificates wraps the chain as DSS certificate tokens and picks the signing
 * certificate with CertUtils.getFinalCert. It then infers the key algorithm from that
 * certificate's public key, builds a DSSKeyInfo over the signing certificate and chain, and
 * creates an ANFTSPSource from configuration and the chain. The getters return these stored
 * values.
 */
package com.renmetia.cryptotoken.sign.params.impl;

import com.renmetia.cert.utils.CertUtils;
import com.renmetia.cryptotoken.api.sign.exception.NoSigningCertFoundInChain;
import com.renmetia.cryptotoken.api.tkmanager.exception.ANFCertificateException;
import com.renmetia.cryptotoken.config.Confis;
import com.renmetia.cryptotoken.sign.cert.SignatureCertValidation;
import com.renmetia.cryptotoken.sign.params.CertificateParams;
import com.renmetia.cryptotoken.sign.token.SignatureToken;
import com.renmetia.cryptotoken.sign.verifier.sources.ANFTSPSource;

import eu.europa.esig.dss.enumerations.EncryptionAlgorithm;
import eu.europa.esig.dss.model.x509.CertificateToken;
import eu.europa.esig.dss.spi.x509.tsp.TSPSource;
import eu.europa.esig.dss.token.DSSPrivateKeyEntry;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

public class CertificateParamsImpl implements CertificateParams {

    /**
     * Replaced in setCertificates by the algorithm derived from the signing certificate's key, so
     * RSA remains only if that key maps to RSA.
     */
    private EncryptionAlgorithm encryptionAlg = EncryptionAlgorithm.RSA;
    private SignatureToken signToken;
    private SignatureCertValidation signCertValidation;
    
    protected CertificateToken[] certChain;
    protected TSPSource tspSource;
    
    private DSSPrivateKeyEntry keyInfo;
    private List<CertificateToken> certificates;
    private CertificateToken signCert;
    
    public CertificateParamsImpl(SignatureToken signToken){
        setToken(signToken);
    }
    
    /**
     * No token is stored on this path, so getSignatureToken returns null.
     */
    public CertificateParamsImpl(X509Certificate[] certificateChain){
        setCertificates(certificateChain);
    }
    
    
    @Override
    public void setToken(SignatureToken token) {
        this.signToken = token;
        // The token must be non-null; its chain drives every other field.
        X509Certificate[] certificateChain = signToken.getSignCertificateChain();
        setCertificates(certificateChain);
    }

    private void setCertificates(X509Certificate[] certificateChain) {
        if(certificateChain == null) {
            throw new ANFCertificateException("ERR_NULL_CHAIN");
        }
        // A single certificate is passed to CertUtils.buildChain, and the returned array is used
        // in its place for everything below.
        if(certificateChain.length == 1) {
            certificateChain = CertUtils.buildChain(certificateChain);
        }
        
        // certChain and certificates hold separate CertificateToken wrappers of the same
        // certificates in the same order.
        this.certChain = new CertificateToken[certificateChain.length];
        for(int i = 0; i < certChain.length; i++) {
            certChain[i] = new CertificateToken(certificateChain[i]);
        }
        // An index of -1 aborts with NoSigningCertFoundInChain. At that point certChain has
        // already been replaced, but signCert and the other fields are unchanged.
        int finalCert = CertUtils.getFinalCert(certificateChain);
        if(finalCert == -1) {
            throw new NoSigningCertFoundInChain();
        }
        this.signCert = new CertificateToken(certificateChain[finalCert]);
        this.certificates = new ArrayList<CertificateToken>(certificateChain.length);
        for(X509Certificate cert : certificateChain) {
            certificates.add(new CertificateToken(cert));
        }
        
        encryptionAlg = EncryptionAlgorithm.forKey(signCert.getPublicKey());
        this.keyInfo = new DSSKeyInfo(signCert, certChain, encryptionAlg);
        // Every call replaces the timestamp source, so a source set through setTspSource is lost
        // if setToken runs afterwards.
        this.tspSource = new ANFTSPSource(Confis.get().getTSUControl(), certificateChain);
    }
    
    public DSSPrivateKeyEntry getKeyInfo() {
        return keyInfo;
    }

    public SignatureToken getSignatureToken() {
        return signToken;
    }

    public void setSignCertValidation(SignatureCertValidation validateSignCert) {
        this.signCertValidation = validateSignCert;
    }

    public SignatureCertValidation getSignCertValidation() {
        return signCertValidation;
    }

    public List<CertificateToken> getCertificates() {
        return certificates;
    }

    public CertificateToken[] getCertChain() {
        return certChain;
    }

    public TSPSource getTspSource() {
        return tspSource;
    }

    public CertificateToken getSignCert() {
        return signCert;
    }

    @Override
    public void setTspSource(TSPSource tspSource) {
        this.tspSource = tspSource;
    }
}
