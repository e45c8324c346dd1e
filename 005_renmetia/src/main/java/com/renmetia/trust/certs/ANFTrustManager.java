/*
 * Decides trust for TLS certificate chains by asking wrapped X509TrustManagers in turn: the first
 * to accept ends the check, otherwise the last rejection is rethrown. The constructor pools every
 * issuer the wrapped managers accept into a map keyed by SHA-1 fingerprint, which
 * getAcceptedIssuers reports. With trustAll set, each presented chain is also added to that pool
 * and to an in-memory JKS store that feeds a default-algorithm TrustManagerFactory, and server
 * chains are checked against that store.
 */
package com.renmetia.trust.certs;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.util.encoders.Hex;

public class ANFTrustManager implements X509TrustManager{
    private final Logger log = LogManager.getLogger(ANFTrustManager.class);
    private boolean trustAll = false;
    /**
     * Keyed by lowercase hex SHA-1 of the DER encoding, so a certificate appears once however many
     * managers or chains supply it; the TreeMap orders getAcceptedIssuers by that hex string.
     */
    private Map<String,X509Certificate> certs = new TreeMap<>();
    /**
     * trustStore and trustManagerFactory exist only when trustAll is true; every use of them is
     * guarded by that flag.
     */
    private KeyStore trustStore;
    private TrustManagerFactory trustManagerFactory;
    private List<X509TrustManager> trustManagers = new ArrayList<>();
    
    /**
     * A null or empty others list leaves no wrapped managers; then, without trustAll, every check
     * throws.
     */
    public ANFTrustManager(boolean trustAll,X509TrustManager ... others) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        this.trustAll = trustAll;
        if(trustAll){
            trustStore = KeyStore.getInstance("JKS");
            trustStore.load(null, null);
            trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        }
        if(others != null && others.length > 0){
            for (X509TrustManager trustManager : others) {
                trustManagers.add(trustManager);
            }
        }
        
        for (X509TrustManager trustManager : trustManagers) {
            addCerts(trustManager.getAcceptedIssuers());
        }
        log.info("total de certificados de confianza guardados: {}",certs.size());
    }

    /**
     * One digest instance serves all certificates because digest() resets it after each hash. The
     * factory is re-initialised only when something new entered the store, so trust managers
     * obtained afterwards see the added entries. Algorithm and store errors are logged, not
     * thrown.
     */
    private void addCerts(X509Certificate[] issuers) {
        try {
            int added = 0;
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            for (X509Certificate cert : issuers) {
                if(addTrustedCert(digest, cert))
                    added++;
            }
            if(added>0 && trustAll){
                trustManagerFactory.init(trustStore);
            }
            log.info("{} certificados nuevos guardados en el almacen de confianza",added);
        } catch (NoSuchAlgorithmException | KeyStoreException e) {
            log.catching(e);
        }
    }

    private boolean addTrustedCert(MessageDigest digest, X509Certificate cert) {
        try {
            byte[] hash = digest.digest(cert.getEncoded());
            String hexHash = Hex.toHexString(hash);
            // put returns the previous value, so a non-null result marks a duplicate: the map
            // keeps the new object, but nothing is counted or stored again, and the fingerprint
            // doubles as the keystore alias.
            if(certs.put(hexHash, cert)!=null)
                return false;
            if(trustAll)
                trustStore.setCertificateEntry(hexHash, cert);
            return true;
        } catch (CertificateEncodingException | KeyStoreException e) {
            log.warn("no se pudo almacenar el certificado de confianza {} {} {}",cert.getSerialNumber(),cert.getSubjectX500Principal(),e.getMessage());
            return false;
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Returns a new array snapshot; in trustAll mode it also includes certificates taken from
        // chains seen so far.
        return certs.values().toArray(new X509Certificate[0]);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if(trustAll){
            // Adding the chain first means the default manager checks it against a store that
            // already contains the presented certificates.
            addCerts(chain);
            printChain(chain);
            TrustManager[] defaultTrustManagers = trustManagerFactory.getTrustManagers();
            // Only the first X509TrustManager from the factory is consulted and its verdict is
            // final; the wrapped managers are skipped on this path.
            for (TrustManager trustManager : defaultTrustManagers) {
                if(trustManager instanceof X509TrustManager){
                    X509TrustManager certTrustManager = (X509TrustManager) trustManager;
                    certTrustManager.checkServerTrusted(chain, authType);
                    return;
                }
            }
        }
        CertificateException lastError = null;
        for (X509TrustManager trustManager : trustManagers) {
            try {
                trustManager.checkServerTrusted(chain, authType);
                return;
            } catch (CertificateException e) {
                lastError = e;
            }
        }
        // Only the last rejection is rethrown; the reasons from earlier managers are lost.
        if(lastError!=null)
            throw lastError;
        if(!trustAll)
            throw new CertificateException("no hay gestores de confianza para verificar el certificado del servidor");
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Client chains are pooled and logged here, but unlike checkServerTrusted the factory is
        // never asked; the wrapped managers decide.
        if(trustAll){
            addCerts(chain);
            printChain(chain);
        }
        CertificateException lastError = null;
        for (X509TrustManager trustManager : trustManagers) {
            try {
                trustManager.checkClientTrusted(chain, authType);
                return;
            } catch (CertificateException e) {
                lastError = e;
            }
        }
        if(lastError!=null)
            throw lastError;
        // With trustAll and no wrapped managers the method returns without throwing.
        if(!trustAll)
            throw new CertificateException("no hay gestores de confianza para verificar el certificado del cliente");
    }

    /**
     * Logs each certificate's hex serial, subject and full hex encoding at debug level; the text
     * is built even when debug is off, and a null chain logs a fixed note instead.
     */
    private void printChain(X509Certificate[] chain) {
        StringBuilder sb = new StringBuilder();
        if(chain!=null){
            for (X509Certificate cert : chain) {
                try {
                    sb.append(cert.getSerialNumber().toString(16)+" "+cert.getSubjectX500Principal()).append("\n").append(Hex.toHexString(cert.getEncoded())).append("\n");
                } catch (CertificateEncodingException e) {
                    log.catching(e);
                }
            }
        }else{
            sb.append("la cadena de certificados esta vacia");
        }
        log.debug(sb.toString());
    }

    

    
}
