/*
 * Serves X.509 certificates packaged as classpath resources beside this class: a properties file
 * maps each alias to a resource name, and the single shared instance loads them at class
 * initialisation into an alias-sorted map. That map backs lookup by alias, issuer search, the root
 * test and KeyStore building. getTrusStore merges the packaged certificates, caller-supplied ones
 * and a set downloaded once from a zip at a configurable URL, which is then cached and reused for
 * every later store. Failures on single certificates are logged and skipped.
 */
package com.renmetia.trust.certs;

import com.renmetia.cert.utils.CertUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;

/**
 * Permite manejar certificados guardados como recursos en los jars
 *
 */
public final class CertResourceHandler {

    private static final Logger log = LogManager.getLogger(CertResourceHandler.class);
    /**
     * Resource directory of this package, e.g. "/com/renmetia/trust/certs/", so resFileName points
     * to certs.properties inside it.
     */
    private static final String storeCerts = "/" + CertResourceHandler.class.getPackage().getName().replace(".","/") + "/";
    private static final String resFileName = storeCerts + "certs.properties";
    /**
     * Must stay after log, storeCerts and resFileName: static fields initialise in text order, and
     * the constructor run here reads all three.
     */
    private static CertResourceHandler handler = new CertResourceHandler();
    private Properties props = new Properties();
    private Map<String, X509Certificate> certs = new TreeMap<>();
    /**
     * Null until the first download attempt; an empty list makes addCertificatesFromTrustServer
     * try the download again.
     */
    private List<X509Certificate> trustedCerts = null;
    private boolean useTrustedURL = true;
    private String trustedUrl = System.getenv().getOrDefault("trusted.url", "https://recursos.example/trusted-certs/trusted.zip");

    /**
     * The properties resource must be on the classpath; only an IOException while reading it is
     * caught and logged, leaving the map empty.
     */
    private CertResourceHandler() {
        try {
            props.load(CertResourceHandler.class.getResourceAsStream(CertResourceHandler.resFileName));
            props.getProperty("100369942780184400");
            Set<Map.Entry<Object, Object>> set = props.entrySet();
            for (Map.Entry<Object, Object> e : set) {
                try {
                    // A resource that cannot be found yields null, which is still stored under its
                    // alias; other read failures skip that entry.
                    X509Certificate cert = readFromJar(e.getValue().toString());
                    certs.put(e.getKey().toString(), cert);
                } catch (Exception e1) {
                    log.error(e1);
                }
            }
        } catch (IOException e) {
            log.error("error cargando los certificados", e);
        }

    }

    /**
     * One instance per class loader, so the setters below change behaviour for every caller.
     */
    public static CertResourceHandler getHandler() {
        return handler;
    }

    public void setUseTrustedURL(boolean useTrustedURL) {
        this.useTrustedURL = useTrustedURL;
    }

    

    public boolean isUseTrustedURL() {
        return useTrustedURL;
    }

    public String getTrustedUrl() {
        return trustedUrl;
    }

    public void setTrustedUrl(String trustedUrl) {
        this.trustedUrl = trustedUrl;
    }

    public void forEachAlias(Consumer<String> action) {
        for (String alias : certs.keySet()) {
            action.accept(alias);
        }
    }

    public void forEachCert(Consumer<X509Certificate> action) {
        for (X509Certificate cert : certs.values()) {
            action.accept(cert);
        }
    }

    /**
     * Resolves the name inside the package directory; any failure is logged and replaced by a
     * generic Exception naming the resource, without the original cause attached.
     */
    public static X509Certificate readFromJar(String certResName) throws Exception {
        try {
            String pathName = storeCerts.concat(certResName);
            return readFromJarPath(pathName);
        } catch (Exception e) {
            log.error(e);
            throw new Exception("error de lectura del cert como recurso:" + certResName);
        }
    }

    /**
     * Takes an absolute classpath path; a missing resource returns null instead of throwing, while
     * read errors become a generic Exception.
     */
    public static X509Certificate readFromJarPath(String certResPath) throws Exception {
        try {
            log.debug("read cert from resource in jar: " + certResPath);
            InputStream resourceAsStream = CertResourceHandler.class.getResourceAsStream(certResPath);
            if (resourceAsStream != null) {
                return CertUtils.getCert(resourceAsStream);
            } else {
                log.info("cert resource not found: " + certResPath);
            }
            return null;
        } catch (Exception e) {
            log.error(e);
            throw new Exception("error de lectura del cert como recurso:" + certResPath);
        }
    }

    /**
     * Returns null for null input and the certificate itself when CertUtils.isSelfSigned holds;
     * otherwise it returns the first packaged issuer found, or null.
     */
    public X509Certificate findIssuerCert(X509Certificate cert) {
        if (cert == null) {
            return null;
        }
        //si es de tipo root
        if (CertUtils.isSelfSigned(cert)) {
            return cert;
        }
        log.debug("findIssuerCert: " + cert.getIssuerX500Principal().getName());
        Set<Map.Entry<String, X509Certificate>> set = certs.entrySet();

        //convertir a X509CertImpl
        if(!cert.getClass().getSimpleName().equals("X509CertImpl"))
            cert = convertCertToX509CertImpl(cert);
        
        // A certificate whose class is not named X509CertImpl has by now been re-parsed from its
        // encoding via CertUtils.getCert; if encoding fails, the original is kept.
        return findIssuerInSet(cert,set);
    }

    private X509Certificate convertCertToX509CertImpl( X509Certificate cert ) {        
        try {
            cert =  CertUtils.getCert( new ByteArrayInputStream(cert.getEncoded()));
        } catch (CertificateEncodingException e) {
            
        }
        return cert;
    }

    /**
     * Tests candidates in alias order and returns the first that CertUtils.isIssuer accepts; any
     * Throwable from one candidate is logged and the scan moves on.
     */
    private X509Certificate findIssuerInSet(X509Certificate cert, Set<Map.Entry<String, X509Certificate>> set) {
        for (Map.Entry<String, X509Certificate> e : set) {
            try {
                log.debug("isIssuer {} of {} ?",e.getKey(),cert.getSerialNumber());
                if(CertUtils.isIssuer(cert, e.getValue())){
                    log.debug("{} is issuer of {} ({})", e.getValue().getSubjectX500Principal(), cert.getSerialNumber(), cert.getSubjectX500Principal());
                    return e.getValue();
                }
            } catch (Throwable e1) {
                log.error(e1);
            }
        }
        return null;
    }

    /**
     * A live view of the map's keys, not a copy.
     */
    public Set<String> getCertAliases() {
        return certs.keySet();
    }

    public X509Certificate getCertificate(String alias) {
        return certs.get(alias);
    }

    public String getResourceName(String alias) {
        return props.getProperty(alias);
    }

    /**
     * Convenience form: an in-memory JKS store with a fixed default pin that is not written
     * anywhere.
     */
    public KeyStore getTrusStore(X509Certificate ... others) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        return getTrusStore("1234".toCharArray(), "JKS", null,others);
    }

    /**
     * Entries go in three passes: packaged certificates under their alias with spaces turned into
     * underscores, caller certificates under their first CN (CN "Root CA 1" becomes "Root_CA_1")
     * or a random UUID when there is none, then the downloaded set. A later entry with an existing
     * alias replaces the earlier one, and a failing entry is logged without stopping the rest.
     */
    public KeyStore getTrusStore(char[] pin, String type, OutputStream storeStream,X509Certificate ... others) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        KeyStore trustStore = KeyStore.getInstance(type);
        trustStore.load(null, pin);

        //Agregar certificados resources trustdInternos
        Set<Map.Entry<String, X509Certificate>> set = certs.entrySet();
        for (Map.Entry<String, X509Certificate> e : set) {

            try {
                trustStore.setCertificateEntry(e.getKey().replace(" ", "_"), e.getValue());
            } catch (Exception ex) {
                log.error(ex);
            }
        }
        
        //certificados adicionales recibidos como parametro
        if (others != null && others.length > 0) {
            for (int i = 0; i < others.length; i++) {
                try {
                    if (others[i] != null) {
                        X500Name x500name = new JcaX509CertificateHolder(others[i]).getSubject();
                        String alias = UUID.randomUUID().toString();
                        RDN[] fields = x500name.getRDNs(BCStyle.CN);
                        if (fields != null && fields.length > 0) {
                            RDN cn = fields[0];
                            String cnStr = IETFUtils.valueToString(cn.getFirst().getValue());
                            cnStr = cnStr.replace(" ", "_");
                            alias = cnStr;
                        }
                        trustStore.setCertificateEntry(alias, others[i]);
                    }
                } catch (Exception ex) {
                    log.error(ex);
                }
            }
        }
        //certificados de confianza
        addCertificatesFromTrustServer(trustStore);
        
        // When a stream is given, the store is written with the same pin and the stream is closed
        // here, so the caller must not reuse it.
        if (storeStream != null) {
            trustStore.store(storeStream, pin);
            storeStream.close();
        }

        return trustStore;
    }

    /**
     * Synchronized, so concurrent first callers do not download at once. Cached certificates are
     * aliased by decimal serial number, while a fresh download aliases them by zip entry name, so
     * the first store and later ones name the same certificates differently.
     */
    private synchronized void addCertificatesFromTrustServer(KeyStore trustStore) {
        if(trustedCerts!=null && !trustedCerts.isEmpty()){
            try {
                log.info("cargando certificados de confianza ya cargados en memoria");
                for (X509Certificate cert : trustedCerts) {
                    log.debug("trust store cert entry: serial: {}, subject: {}",cert.getSerialNumber(),cert.getSubjectX500Principal());
                    trustStore.setCertificateEntry(cert.getSerialNumber().toString(), cert);
                }
            } catch (Throwable e) {
                log.error("error cargando los certificados de confianza desde memoria",e);
            }
            return;
        }
        // Nothing is added when the download is disabled or the URL is null.
        if(useTrustedURL && trustedUrl!=null){
            try {
                log.info("cargando certificados de confianza desde s3");
                // The list is installed before downloading, so a failure part-way leaves the
                // certificates read so far cached; if none were read, the next call retries.
                trustedCerts = new ArrayList<>();
                URL url = new URL(trustedUrl);
                InputStream in = url.openStream();
                try(ZipInputStream zipInput = new ZipInputStream(in)){
                    ZipEntry entry = null;
                    while((entry = zipInput.getNextEntry())!=null){
                        // Each zip entry is read as one certificate straight from the zip stream,
                        // which is positioned at that entry's data.
                        X509Certificate cert = CertUtils.getCert(zipInput);
                        log.debug("trust store cert entry: serial: {}, subject: {}",cert.getSerialNumber(),cert.getSubjectX500Principal());
                        trustStore.setCertificateEntry(entry.getName(), cert);
                        trustedCerts.add(cert);
                    }
                }
                log.info("cargados {} certificados desde s3",trustedCerts.size());
            } catch (Throwable e) {
                log.error("error cargando los certificados de confianza de s3",e);
            }
        }
    }

    /**
     * True when any packaged certificate has the same serial number (compared as decimal strings)
     * or the same subject DN; self-signature is not checked, and null gives false.
     */
    public boolean isRootCert( X509Certificate cur ) {
        if(cur!=null){
            for (X509Certificate cert : certs.values()) {
                if(cert.getSerialNumber().toString().equals(cur.getSerialNumber().toString()) ||
                        cert.getSubjectX500Principal().equals(cur.getSubjectX500Principal()))
                    return true;
            }
        }
        return false;
    }
}
