/*
 * Walks certificate issuer links through a BouncyCastle "UBER" keystore that the constructor loads
 * into a static field. getRoots starts from a given certificate and searches every alias for the
 * certificate whose subject and unique ID match the current issuer, collecting the path until a
 * self-signed certificate ends it. buscarIssuer bypasses the store and delegates to CertUtils, and
 * main runs both lookups on the first certificate read from a file.
 */
package com.renmetia.cert.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;

import javax.security.auth.x500.X500Principal;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StoreUtils {
    /**
     * Shared by all instances and reassigned by each constructor call; both getRoots overloads
     * read it, so it must have been loaded first.
     */
    static KeyStore ksjks;
    private static final Logger log = LogManager.getLogger( StoreUtils.class );

    /**
     * Load errors are only logged, so construction succeeds and a failure shows up later, when
     * ksjks is used.
     */
    StoreUtils() {
        try {
            iniciarKeystore();
        } catch (Exception ex) {
            log.error(ex);
        }
    }

  

    /**
     * Requires the "BC" provider to be registered, otherwise getInstance throws
     * NoSuchProviderException before ksjks changes.
     */
    private void iniciarKeystore() throws KeyStoreException, NoSuchProviderException, FileNotFoundException, IOException, NoSuchAlgorithmException, CertificateException {
        ksjks = KeyStore.getInstance("UBER", "BC");
        String password = "CHANGE_ME";

        FileInputStream fileInputStream = new FileInputStream("C:/ca.ks");
        ksjks.load(fileInputStream, password.toCharArray());
        
        
       
    }

    /**
     * Ignores ksjks; the result comes only from CertUtils.getIssuerCertificate.
     */
    public X509Certificate buscarIssuer(X509Certificate certToAnalice) throws KeyStoreException, Exception {

 
        return  CertUtils.getIssuerCertificate(certToAnalice);

      
    }

    /**
     * Returns the path from certToAnalice up to a self-signed certificate, input first. Example:
     * leaf L issued by S, S issued by self-signed R, with S and R in the store, gives [L, S, R]; a
     * self-signed input gives [input]; a missing link throws NotInStoreException.
     */
    public ArrayList<X509Certificate> getRoots(X509Certificate certToAnalice) throws KeyStoreException, CertificateException, NotInStoreException, Exception {
        
        ArrayList<X509Certificate> certList = new  ArrayList<X509Certificate>();
        
        certList.add(certToAnalice);
        // si el certificado es autofirmado => ya es root
        if (certToAnalice.getSubjectX500Principal().equals(certToAnalice.getIssuerX500Principal())) {
            return certList;
        }
        // si no buscar el issuer en el store

        for (Enumeration<String> aliases = ksjks.aliases(); aliases.hasMoreElements();) {

            X509Certificate certificate = (X509Certificate) ksjks.getCertificate(aliases.nextElement());

            X500Principal subjectX500Principal = certificate.getSubjectX500Principal();
            X500Principal suerX500Principal = certToAnalice.getIssuerX500Principal();
            
            // A candidate must have the issuer DN as its subject; Arrays.equals also treats two
            // null unique-ID arrays as equal, so certificates lacking those optional fields match
            // on the name alone.
            if (suerX500Principal.equals(subjectX500Principal)) {
                boolean[] subjectUniqueID = certificate.getSubjectUniqueID();
                boolean[] suerUniqueID = certToAnalice.getIssuerUniqueID();

                if (Arrays.equals(subjectUniqueID, suerUniqueID)) {
                   
                    certList.add(certificate);
                    
                    // The first matching alias in enumeration order wins, even if several store
                    // entries share that subject.
                    return getRoots(certificate,certList);
                }
            }

        }
        throw new  NotInStoreException("cert not in store");

        
    }

    /**
     * Recursive step with the same matching rule as the public overload, appending to the shared
     * list; the recursion depth equals the remaining path length.
     */
    private ArrayList<X509Certificate> getRoots(X509Certificate certToAnalice,ArrayList<X509Certificate> certList) throws KeyStoreException, NotInStoreException {
        if (certToAnalice.getSubjectX500Principal().equals(certToAnalice.getIssuerX500Principal())) {
            return certList;
        }
        // si no buscar el issuer en el store

        for (Enumeration<String> aliases = ksjks.aliases(); aliases.hasMoreElements();) {

            X509Certificate certificate = (X509Certificate) ksjks.getCertificate(aliases.nextElement());

            X500Principal subjectX500Principal = certificate.getSubjectX500Principal();
            X500Principal suerX500Principal = certToAnalice.getIssuerX500Principal();
            
            if (suerX500Principal.equals(subjectX500Principal)) {
                boolean[] subjectUniqueID = certificate.getSubjectUniqueID();
                boolean[] suerUniqueID = certToAnalice.getIssuerUniqueID();

                if (Arrays.equals(subjectUniqueID, suerUniqueID)) {
                   
                    certList.add(certificate);
                    
                    return getRoots(certificate,certList);
                }
            }

        }
        throw new  NotInStoreException("not in store");
    }

    /**
     * Parses every certificate in the file through the BC X.509 factory, in the order the factory
     * returns them; a file with none gives an empty array.
     */
    private X509Certificate[] getCertificateChain(File f) throws FileNotFoundException, CertificateException, NoSuchProviderException {
         FileInputStream fis = new FileInputStream( f );
         CertificateFactory cf = CertificateFactory.getInstance("X.509", "BC"); 
        Collection c = cf.generateCertificates( fis );
        X509Certificate[] cert509 = new X509Certificate[c.size()];
        return (X509Certificate[]) c.toArray(cert509);
    }


    /**
     * Builds the store, reads a chain from a file, then looks up the first certificate's issuer
     * and its root path.
     */
    public static void main( String[] args ) throws KeyStoreException, NoSuchProviderException, FileNotFoundException, IOException, IOException, NoSuchAlgorithmException, NoSuchAlgorithmException, CertificateException, Exception {
       
        StoreUtils storeUtils = new StoreUtils();
        
        
        X509Certificate[] certificateChain = storeUtils.getCertificateChain( new File( "C:/Documents and Settings/usuario/Mis documentos/NetBeansProjects/leercerts/TITULAR_EJEMPLO_Clase_SubCA.pem"));
       
        X509Certificate buscarIssuer = storeUtils.buscarIssuer( certificateChain[0] );
        
        buscarIssuer.getIssuerX500Principal();
        log.error( "yeyyea" );
        ArrayList<X509Certificate> roots = storeUtils.getRoots( certificateChain[0] );
        roots.size();
        
        
    }
    
    

}
