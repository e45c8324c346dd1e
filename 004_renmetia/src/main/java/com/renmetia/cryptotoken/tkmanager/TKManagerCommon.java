/*
 * Base for token managers, holding logic shared across store types: PFX import, key-pair creation
 * with retries, CSR generation, self-signed placeholder certificates and the ids used for PIN and
 * PUK prompts. It relies on hooks that subclasses fill in (generateKeyPair, saveKeyPairInStore,
 * checkWriteSupported, getImportTitle) and on TKManager methods such as getKeyStore and
 * getProvider. A CSR is made by taking the lock, getting or generating a pair, self-signing a
 * certificate, storing key and certificate together, and then building the PKCS#10 with the
 * replaceable pkcs10Creator.
 */
package com.renmetia.cryptotoken.tkmanager;

import com.renmetia.cert.utils.CertUtils;
import com.renmetia.cryptotoken.api.io.Locker;
import com.renmetia.cryptotoken.api.tkmanager.exception.ANFCertificateException;
import com.renmetia.cryptotoken.api.tkmanager.exception.ANFKeyStoreException;
import com.renmetia.cryptotoken.api.tkmanager.exception.KeyPairException;
import com.renmetia.cryptotoken.api.tkmanager.exception.PFXStoreException;
import com.renmetia.cryptotoken.config.Confis;
import com.renmetia.cryptotoken.log.Logger;
import com.renmetia.cryptotoken.tkmanager.utils.UtilsPki;
import com.renmetia.cryptotoken.ui.keyboard.handler.KeyBoardHandler;
import com.renmetia.pkcs10.PKCS10Creator;
import com.renmetia.pkcs10.PKCS10CreatorFactory;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public abstract class TKManagerCommon implements TKManager {

    private static final Logger log = Logger.getLogger(TKManagerCommon.class);

    /**
     * Builds CSRs; it starts as the factory default and can be swapped with setPkcs10Creator.
     */
    private PKCS10Creator pkcs10Creator = PKCS10CreatorFactory.defaultPKCS10Creator();
    /**
     * When set, it replaces the serial and alias part of every PIN and PUK prompt id, so every
     * alias gets the same id.
     */
    private String commonKeyBoardId;

    protected abstract String getImportTitle(String alias);

    protected byte[] createPKCS10(ASN1Set attributes, String signAlg, X500Principal subjectX500Principal,
            PublicKey publicKey, Provider provider, PrivateKey privateKey) {
        return pkcs10Creator.createPKCS10(attributes, signAlg, subjectX500Principal, publicKey, provider, privateKey);
    }

    @Override
    public Signature getSignatureInstance(String signAlg) {
        return UtilsPki.getSignature(signAlg, getProvider());
    }

    @Override
    public Locker lock() {
        return this.getLocker().acquireLock();
    }

    @Override
    public void unlock(Locker locker) {
        locker.releaseLock();
    }

    @Override
    public List<String> importPFX(File pfx, char[] password) {
        checkWriteSupported();
        String id = System.nanoTime() + "-" + pfx.getName() + "-" + "pass";
        List<String> aliasesOK = new ArrayList<>();

        try {
            // Needs the BouncyCastle provider to be registered; otherwise the resulting exception
            // ends up wrapped in PFXStoreException.
            KeyStore store = KeyStore.getInstance("PKCS12", "BC");

            if (password == null) {
                password = KeyBoardHandler
                        .getPassword(id, Confis.get().getString("PINPFX"), false, false, null);
            }

            try (FileInputStream in = new FileInputStream(pfx)) {
                store.load(in, password);
            }

            Enumeration<String> aliases = store.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();

                Certificate[] chain = store.getCertificateChain(alias);
                X509Certificate[] x509 = CertUtils.toX509(chain);
                // Each entry's key is read with the same password as the file.
                Key key = store.getKey(alias, password);

                X509Certificate[] cad = x509;
                cad = CertUtils.buildChain(cad);
                String temp = alias;
                SecureRandom rand = new SecureRandom(UUID.randomUUID().toString().getBytes());
                int i = 0;
                // The alias from the file is discarded. Each candidate is a random 20-bit number
                // in decimal, from 0 to 1048575, and is redrawn while this manager's KeyStore
                // already holds it. i++ > 10 throws on the twelfth draw, so at most eleven
                // candidates are checked.
                do {
                    temp = new BigInteger(20, rand).toString();
                    if (i++ > 10) {
                        throw new Exception("ERR_ALIAS_EXISTS");
                    }
                } while (this.getKeyStore().containsAlias(temp));
                alias = temp;
                String title = getImportTitle(alias);
                // Each entry is saved right away, so if a later entry fails, the call throws
                // PFXStoreException while earlier entries stay in the store and their aliases are
                // not returned.
                this.saveKeyPairInStore(title, alias, cad, (PrivateKey) key, -1);
                aliasesOK.add(alias);
            }
        } catch (Exception e) {
            throw new PFXStoreException("ERR_IMPORT_PFX", e);
        } finally {
            KeyBoardHandler.remove(id);
        }
        return aliasesOK;
    }

    /**
     * Returns the existing pair when the alias is already present, without generating anything.
     * Otherwise it calls generateKeyPair until one succeeds, logging each failure; the tenth
     * failure throws KeyPairException, so at most ten attempts are made.
     */
    protected KeyPair createKeyPair(String alias, int keySize) {
        KeyPair kp = null;
        if (this.containsAlias(alias)) {
            kp = this.getKeyPair(alias);
        } else {
            boolean generated = true;
            int c = 0;
            while (generated) {
                // Generamos un nuevo par de llaves.
                try {
                    kp = this.generateKeyPair(keySize);
                    generated = false;
                } catch (Exception ex) {
                    // se registra el error y se reintenta, hasta 10 fallos
                    c++;
                    log.error(ex);
                }
                if (c == 10) {
                    throw new KeyPairException("ERR_KEY_PAIR_GENERATION_FAILED");
                }
            }
        }
        return kp;
    }

    @Override
    public byte[] generateRequest(String alias, X500Name x500Name, BigInteger serial, Date notBefore, Date notAfter,
            int keySize, ASN1Set attributes, String signAlg) {
        try {
            try (Locker locker = this.getLocker().acquireLock()) {
                if (alias == null) {
                    alias = this.getNewValidAlias(x500Name);
                }

                KeyPair kp = this.createKeyPair(alias, keySize);
                if (kp == null) {
                    throw new ANFKeyStoreException("ERR_GENERATE_KEY_PAIR");
                }

                X509v3CertificateBuilder certGen = new JcaX509v3CertificateBuilder(x500Name, serial, notBefore, notAfter,
                        x500Name, kp.getPublic());
                return generateCertificate(alias, kp, certGen, attributes, keySize, signAlg);
            }
        } catch (Exception e) {
            throw new ANFCertificateException("ERR_GENERATE_CSR", e);
        }
    }

    protected byte[] generateCertificate(String alias, KeyPair kp, X509v3CertificateBuilder certGen, ASN1Set attributes,
            int keySize, String signAlg) {
        // KeyStore.setKeyEntry needs a certificate chain for a private key, so a self-signed
        // certificate is stored with the key; importCertificate can later replace it with the
        // issued chain.
        X509Certificate autoSignedCertifcate = this.generateAutosignedCertificate(certGen, kp.getPrivate());
        String title = getCertCreationTitle();
        this.saveKeyPairInStore(title, alias, new X509Certificate[]{autoSignedCertifcate}, kp.getPrivate(), keySize);

        // The request takes its subject and public key from that certificate and is signed with
        // the matching private key through this manager's provider.
        X500Principal subjectX500Principal = autoSignedCertifcate.getSubjectX500Principal();
        PublicKey publicKey = autoSignedCertifcate.getPublicKey();
        PrivateKey privateKey = kp.getPrivate();

        return this.createPKCS10(attributes, signAlg, subjectX500Principal, publicKey, this.getProvider(), privateKey);
    }

    protected X509Certificate generateAutosignedCertificate(X509v3CertificateBuilder certGen, PrivateKey privateKey) {
        // Registers the manager's provider (Security.addProvider ignores one already installed)
        // and signs with SHA256withRSA through it, so the key must be RSA and usable by that
        // provider. The result is converted to a certificate with BouncyCastle.
        Provider prov = this.getProvider();

        try {
            Security.addProvider(prov);
            ContentSigner sigGen = new JcaContentSignerBuilder("SHA256withRSA").setProvider(prov).build(privateKey);
            X509Certificate cert = new JcaX509CertificateConverter().setProvider(Security.getProvider("BC")).getCertificate(certGen.build(sigGen));
            // Rejects a certificate that is not valid right now (notBefore in the future or
            // notAfter in the past) or whose signature does not check against its own public key;
            // both come out as ANFCertificateException.
            cert.checkValidity(new Date());
            cert.verify(cert.getPublicKey());

            return cert;
        } catch (InvalidKeyException | OperatorCreationException | CertificateException | NoSuchAlgorithmException
                | NoSuchProviderException | SignatureException e) {
            throw new ANFCertificateException("ERR_GENERATE_SELF_SIGNED_CERT", e);
        }
    }

    protected String getCertCreationTitle() {
        String title = Confis.get().getString("importNewCert");
        return title;
    }

    protected abstract KeyPair generateKeyPair(int keySize) throws KeyStoreException;

    protected abstract void checkWriteSupported();

    public abstract void saveKeyPairInStore(String title, String alias, X509Certificate[] certChain,
            PrivateKey privKey, int keySize);

    @Override
    public void setPkcs10Creator(PKCS10Creator pkcs10Creator) {
        this.pkcs10Creator = pkcs10Creator;
    }

    /**
     * Example: serial "123", alias "k1" and drive letter 'E' give "pin-123-k1-E". Without a letter
     * the result is "pin-123-k1", and a common id "x" gives "pin-x" for every alias.
     */
    protected String getKeyBoardId(String alias) {

        String id = commonKeyBoardId;
        if (id == null) {
            id = getSerialNumberToken() + "-" + alias;

            if (this.getUSB() != null && this.getUSB().getLetter() != '\0') {
                id += "-" + this.getUSB().getLetter();
            }
        }

        return "pin-" + id;
    }

    /**
     * Works like getKeyBoardId, but the caller supplies the serial, there is no drive letter, and
     * the prefix is "puk-".
     */
    protected String getPukId(String serial, String alias) {

        String id = commonKeyBoardId;
        if (id == null) {
            id = serial + "-" + alias;
        }

        return "puk-" + id;
    }

    @Override
    public void setCommonKeyBoardId(String id) {
        this.commonKeyBoardId = id;
    }

    /**
     * Sorts the alias's chain and returns the serial number of the certificate that
     * CertUtils.getFinalCert picks, in decimal; for example, serial 0x1F gives "31".
     */
    public String getSerialCert(String alias) {
        Certificate[] certificates = this.getCertificateChain(alias);
        X509Certificate[] chain = CertUtils.toX509(certificates);
        chain = CertUtils.sortChain(chain);

        BigInteger certSn = chain[CertUtils.getFinalCert(chain)].getSerialNumber();
        String serial = certSn.toString();

        return serial;
    }

}
