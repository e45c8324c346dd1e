/*
 * Implements the token-manager operations on top of a java.security.KeyStore held in the store
 * field, with the pass field as the default key password. Read calls for certificates, keys,
 * chains and aliases go straight to the KeyStore and wrap its checked exceptions in the ANF
 * runtime exceptions. Signing, verifying and ciphering look up a key or certificate by alias and
 * hand it to UtilsPki along with the store's provider. Write calls first run
 * checkWriteSupported(), then set or delete entries and call saveStore(), which does nothing at
 * this level. A static useAlias flag, shared by every instance, decides whether entries keep the
 * caller's alias or are renamed from the certificate's subject CN.
 */
package com.renmetia.cryptotoken.tkmanager;

import com.renmetia.cert.utils.AgregarProveedor;
import com.renmetia.cert.utils.CertUtils;
import com.renmetia.cryptotoken.api.io.Locker;
import com.renmetia.cryptotoken.api.tkmanager.exception.ANFCertificateException;
import com.renmetia.cryptotoken.api.tkmanager.exception.ANFCertificateNotPresent;
import com.renmetia.cryptotoken.api.tkmanager.exception.ANFKeyStoreException;
import com.renmetia.cryptotoken.api.tkmanager.exception.ANFPrivateKeyException;
import com.renmetia.cryptotoken.api.tkmanager.exception.PINLOCKEDException;
import com.renmetia.cryptotoken.api.tkmanager.exception.WriteNotSupportedException;
import com.renmetia.cryptotoken.api.token.TokenInfo;
import com.renmetia.cryptotoken.log.Logger;
import com.renmetia.cryptotoken.tkmanager.utils.UtilsPki;
import com.renmetia.cryptotoken.utils.DatosPersonales;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedList;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;

public abstract class TKManagerAbstractStore extends TKManagerCommon {

    private static final Logger log = Logger.getLogger(TKManagerAbstractStore.class);

    /**
     * KeyStore that every method reads and writes; methods dereference it without a null check, so
     * a subclass has to set it before any call.
     */
    protected KeyStore store;

    /**
     * Default password used by the alias-only overloads, getKeyPair(alias), store(out), and the
     * entries written by importCertificate and saveKeyPairInStore.
     */
    protected char[] pass;

    /**
     * Keeps the array reference as given, so later changes to the caller's array are seen here.
     */
    public void setPass(char[] pass) {
        this.pass = pass;
    }

    @Override
    public X509Certificate getCertificate(String alias) {
        try {
            return (X509Certificate) store.getCertificate(alias);
        } catch (KeyStoreException e) {
            throw new ANFCertificateException(e);
        }
    }

    @Override
    public PrivateKey getPrivateKey(String alias) {
        return this.getPrivateKey(alias, pass);
    }

    @Override
    public PrivateKey getPrivateKey(String alias, char[] pin) {
        try {
            if (alias != null) {
                alias = alias.trim();
            }
            return (PrivateKey) store.getKey(alias, pin);
        } catch (UnrecoverableKeyException | KeyStoreException | NoSuchAlgorithmException e) {
            throw new ANFPrivateKeyException(e);
        }
    }

    @Override
    public Enumeration<String> getAlias() {
        try {
            return this.getKeyStore().aliases();
        } catch (KeyStoreException e) {
            throw new ANFCertificateException("ERR_NO_ALIASES");
        }
    }

    @Override
    public boolean containsAlias(String alias) {
        try {
            return this.store.containsAlias(alias);
        } catch (KeyStoreException e) {
            throw new ANFKeyStoreException(e);
        }
    }
    @Override
    public X509Certificate[] getCertificateChain(String alias) {
        try {
            if (alias != null) {
                alias = alias.trim();
            }

            Certificate[] certs = store.getCertificateChain(alias);
            if (certs == null) {
                return null;
            }
            return CertUtils.sortChain(CertUtils.toX509(certs));
        } catch (KeyStoreException e) {
            throw new ANFCertificateException(e);
        }
    }

    @Override
    public Provider getProvider() {
        return store.getProvider();
    }

    @Override
    public KeyStore getKeyStore() {
        return store;
    }

    /**
     * Writes the whole KeyStore to the stream, protected with the pass field; the stream is not
     * closed here.
     */
    public void store(OutputStream out) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        store.store(out, pass);
    }

    @Override
    public KeyPair getKeyPair(String alias) {
        try {
            Certificate cert = store.getCertificate(alias);
            PublicKey pubkey = cert != null ? cert.getPublicKey() : null;
            return new KeyPair(pubkey, (PrivateKey) store.getKey(alias, pass));
        } catch (UnrecoverableKeyException | KeyStoreException | NoSuchAlgorithmException e) {
            throw new ANFPrivateKeyException();
        }
    }

    @Override
    public KeyPair getKeyPair(String alias, char[] pin) {
        Certificate cert = getCertificate(alias);
        PublicKey pubkey = cert != null ? cert.getPublicKey() : null;

        return new KeyPair(pubkey, getPrivateKey(alias, pin));
    }

    @Override
    public byte[] signData(String alias, byte[] data, String signAlgorithm, char[] pin) {
        return UtilsPki.signData(data, getPrivateKey(alias, pin), signAlgorithm, store.getProvider());
    }

    @Override
    public byte[] signData(String alias, byte[] data, String signAlgorithm) {
        return UtilsPki.signData(data, getPrivateKey(alias), signAlgorithm, store.getProvider());
    }

    @Override
    public boolean verifyData(String alias, byte[] data, byte[] signedData, String signAlgorithm) {
        Certificate cert = getCertificate(alias);
        PublicKey pubKey = cert != null ? cert.getPublicKey() : null;
        return UtilsPki.verifyData(data, signedData, pubKey, signAlgorithm, store.getProvider());
    }

    @Override
    public byte[] encryptData(String alias, byte[] data,
            String algorithm) {
        try {
            Certificate cert = store.getCertificate(alias);
            PublicKey pubKey = cert != null ? cert.getPublicKey() : null;
            return UtilsPki.cipherData(data, store.getProvider(), pubKey, algorithm);
        } catch (KeyStoreException e) {
            throw new ANFKeyStoreException(e);
        }

    }

    @Override
    public byte[] decryptData(String alias, byte[] encryptedData,
            String algorithm) {
        return UtilsPki.decipherData(encryptedData, store.getProvider(), getPrivateKey(alias), algorithm);
    }

    @Override
    public byte[] decryptData(String alias, byte[] encryptedData,
            String algorithm, char[] pin) {
        return UtilsPki.decipherData(encryptedData, store.getProvider(), getPrivateKey(alias, pin), algorithm);
    }

    @Override
    public TokenInfo getTokenInfo() {
        return null;
    }

    @Override
    public int[] getCertificateCounts() {
        return new int[]{1000, 1000};
    }

    @Override
    public LinkedList<X509Certificate> getCertificates() {
        LinkedList<X509Certificate> certs = new LinkedList<>();
        Enumeration<String> listAlias = getAlias();

        while (listAlias.hasMoreElements()) {
            String alias = listAlias.nextElement();
            X509Certificate cert = getCertificate(alias);
            certs.add(cert);
        }
        return certs;
    }

    @Override
    public SecretKey generateSecretKey(int byteLength) {
        try {
            AgregarProveedor.agregarBouncyCastleProvider();
            Provider provider = Security.getProvider("BC");

            KeyGenerator keygen = KeyGenerator.getInstance("AES", provider);
            keygen.init(byteLength * Byte.SIZE, new SecureRandom());

            return keygen.generateKey();
        } catch (NoSuchAlgorithmException e) {
            throw new ANFKeyStoreException("ERR_GENERATE_SECRET_KEY", e);
        }

    }

    @Override
    protected KeyPair generateKeyPair(int keySize) throws KeyStoreException {
        try {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", store.getProvider());
            kpg.initialize(keySize);
            log.info("generando par de llaves " + keySize + " RSA");
            return kpg.generateKeyPair();
        } catch (NoSuchAlgorithmException e) {
            throw new ANFKeyStoreException(e);
        }
    }

    @Override
    public void importCertificate(String alias,
            X509Certificate[] certs) {
        checkWriteSupported();
        try {
            PrivateKey key = (PrivateKey) store.getKey(alias, pass);
            if (key != null) {
                X509Certificate[] chain = CertUtils.sortChain(certs);

                int finalCert = CertUtils.getFinalCert(chain);
                if (finalCert == -1) {
                    throw new ANFCertificateException("ERR_USER_CERT_NOT_PRESENT");
                }
                X509Certificate cert = chain[finalCert];
                String cn = alias;
                // With useAlias off, the entry is renamed from the subject CN with spaces turned
                // into underscores; for example, CN "Test User" becomes "Test_User".
                if (!useAlias) {
                    cn = new DatosPersonales(cert.getSubjectX500Principal()).getCN();
                    cn = cn.replace(" ", "_");
                }
                // The key is stored under the new name before the old alias is deleted, so it is
                // in the store under at least one name at every step.
                store.setKeyEntry(cn, key, pass, chain);
                // With useAlias on, or when the CN-based name equals the alias, the entry is
                // overwritten in place and nothing is deleted.
                if (!alias.equals(cn)) {
                    log.info("eliminando entrada asociada a alias " + alias + ". ahora se usara la entrada asociada al alias " + cn);
                    store.deleteEntry(alias);
                }
                saveStore();
            }
        } catch (UnrecoverableKeyException | KeyStoreException | NoSuchAlgorithmException e) {
            throw new ANFKeyStoreException("ERR_IMPORT_CERTIFICATE", e);
        }
    }

    @Override
    public void saveKeyPairInStore(String title, String alias,
            X509Certificate[] certChain, PrivateKey privKey, int keySize) {
        checkWriteSupported();
        X509Certificate[] chain = CertUtils.sortChain(certChain);
        int finalCert = CertUtils.getFinalCert(chain);
        if (finalCert != -1) {
            X509Certificate cert = chain[finalCert];
            String cn = alias;
            if (!useAlias) {
                cn = new DatosPersonales(cert.getSubjectX500Principal()).getCN();
                if (cn == null) {
                    cn = alias;
                } else {
                    // The alias is appended to the CN-based name: CN "Test User" with alias
                    // "48213" gives "Test_User_ID48213". With no CN, the alias is used unchanged.
                    cn = cn.replace(" ", "_") + "_ID" + alias;
                }
            }
            try {
                // setKeyEntry replaces any existing entry with the same name.
                store.setKeyEntry(cn, privKey, pass, chain);
                saveStore();
            } catch (KeyStoreException e) {
                throw new ANFKeyStoreException("ERR_STORE_KEY_PAIR", e);
            }
        } else {
            throw new ANFCertificateNotPresent();
        }
    }

    @Override
    public X509Certificate createCertAndKeyPair(String alias, X500Name x500Name, BigInteger serialCert, Date notBefore, Date notAfter, int keySize, char[] pass) throws PINLOCKEDException {
        try {
            checkWriteSupported();

            KeyPair kp = createKeyPair(alias, keySize);

            X509v3CertificateBuilder certGen = new JcaX509v3CertificateBuilder(x500Name, serialCert, notBefore, notAfter, x500Name, kp.getPublic());
            X509Certificate cert = generateAutosignedCertificate(certGen, kp.getPrivate());

            String cn = alias;
            if (!useAlias) {
                cn = new DatosPersonales(cert.getSubjectX500Principal()).getCN();
                cn = cn.replace(" ", "_");
            }

            store.setKeyEntry(cn, kp.getPrivate(), pass, new X509Certificate[]{cert});
            saveStore();

            return cert;
        } catch (Exception e) {
            throw new ANFKeyStoreException("ERR_CREATE_KEY_PAIR", e);
        }
    }

    @Override
    public void removeCertificate(String alias) throws Throwable {

        checkWriteSupported();
        try {
            store.deleteEntry(alias);
        } catch (KeyStoreException e) {
            throw new ANFKeyStoreException("ERR_REMOVE_CERT", e);
        }
        saveStore();
    }

    @Override
    protected void checkWriteSupported() {
        if (!writeSupported()) {
            throw new WriteNotSupportedException();
        }
    }

    @Override
    public void saveStore() {

    }

    protected abstract boolean writeSupported();

    /**
     * Static, so one setting applies to every instance. The default false means entries are named
     * from certificate CNs.
     */
    private static boolean useAlias = false;

    public static void setUseAlias(boolean useAlias) {
        TKManagerAbstractStore.useAlias = useAlias;
    }

    public static boolean isUseAlias() {
        return TKManagerAbstractStore.useAlias;
    }

    @Override
    public Locker lock() {
        return getLocker();
    }

    @Override
    public void unlock(Locker locker) {
    }

}
