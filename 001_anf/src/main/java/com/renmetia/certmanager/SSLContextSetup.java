/*
 * Builds a JVM-wide default TLS context that trusts both the JVM's own trust store and the Windows
 * root certificate store. It makes one trust manager factory for each source and merges their
 * trust managers, Windows ones first. It logs each manager's accepted issuers, then keeps only the
 * X509 managers that accept at least one issuer. Those are wrapped in a single ANFTrustManager and
 * installed with SSLContext.setDefault, which StartCertManager calls before anything else in main.
 */
package com.renmetia.certmanager;

import com.renmetia.trust.certs.ANFTrustManager;

import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SSLContextSetup {

    private static final Logger log = LogManager.getLogger(SSLContextSetup.class);

    public static void setupSSLContext()
            throws Exception {
        // Obtener el TrustManagerFactory predeterminado de la JVM
        TrustManagerFactory jvmTmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory fall back to the JVM's default trust store (cacerts,
        // or the javax.net.ssl.trustStore setting).
        jvmTmf.init((KeyStore) null);

        // Cargar el KeyStore de Windows y obtener el TrustManagerFactory
        KeyStore windowsRootStore = KeyStore.getInstance("Windows-ROOT", "SunMSCAPI");
        windowsRootStore.load(null, null);

        TrustManagerFactory windowsTmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        windowsTmf.init(windowsRootStore);

        // Obtener todos los TrustManagers de Windows y de la JVM
        List<TrustManager> windowsTrustManagers = List.of(windowsTmf.getTrustManagers());
        List<TrustManager> jvmTrustManagers = List.of(jvmTmf.getTrustManagers());

        // Windows managers come before JVM ones in the merged list, and that order is kept in the
        // array handed to ANFTrustManager.
        List<TrustManager> trustManagers = new ArrayList<>();
        trustManagers.addAll(windowsTrustManagers);
        trustManagers.addAll(jvmTrustManagers);

        // Logging happens before filtering, so managers with no issuers still show up in the log.
        listIssuers(jvmTrustManagers, "JVM");
        listIssuers(windowsTrustManagers, "WINDOWS");

        // Crear y configurar el SSLContext
        SSLContext sslContext = SSLContext.getInstance("TLS");
        List<X509TrustManager> x509TrustManagers = new ArrayList<>();
        for (TrustManager tm : trustManagers) {
            // a store with no roots (an empty Windows-ROOT) cannot check a chain: it throws
            if (tm instanceof X509TrustManager x509tm && x509tm.getAcceptedIssuers().length > 0) {
                x509TrustManagers.add(x509tm);
            }
        }
        // A null key manager array means the context presents no client certificate, and every
        // server chain check goes through the single ANFTrustManager.
        sslContext.init(null, new TrustManager[] { new ANFTrustManager(false, x509TrustManagers.toArray(new X509TrustManager[0])) },
                new SecureRandom());
        // From here on SSLContext.getDefault returns this context for the whole process.
        SSLContext.setDefault(sslContext);

    }

    /**
     * For each manager, logs a header with the source label, then the serial number in decimal and
     * hex (255 logs "hex: ff"), subject, issuer and validity dates of every accepted issuer;
     * non-X509 managers log only the header.
     */
    private static void listIssuers(List<TrustManager> trustManagers, String type) {
        for (TrustManager trustManager : trustManagers) {
            log.info("Trust Manager Accepted Issuers from: {}", type);
            if (trustManager instanceof X509TrustManager x509tm) {
                X509Certificate[] acceptedIssuers = x509tm.getAcceptedIssuers();
                for (X509Certificate issuer : acceptedIssuers) {
                    log.info("  SN: {} hex: {}", issuer.getSerialNumber(), issuer.getSerialNumber().toString(16));
                    log.info("  Subject: {}", issuer.getSubjectX500Principal());
                    log.info("  Issuer: {}", issuer.getIssuerX500Principal());
                    log.info("  Validity: issue date: {} expiration date: {}", issuer.getNotBefore(), issuer.getNotAfter());
                }
            }
        }
    }
}
