/*
 * Exposes a PKCS#11 token, reached through JNAToken, as a JCA KeyStore. Lookups go to the token's
 * alias and certificate tables. Writes create, overwrite or destroy objects through the token's
 * p11() wrapper. Login state travels in Session objects held by CertInfo and JNAPrivateKey:
 * engineLoad reads certificates and, given a PIN, logs in and refreshes keys, while engineGetKey
 * can log in later and move a cached key onto the new session. Certificates are matched by label,
 * and a CA certificate's label is its decimal serial number instead of the caller's alias.
 */
package com.renmetia.pkcs11.provider.impl;

import com.renmetia.pkcs11.jna.CK_ATTRIBUTE;
import com.renmetia.pkcs11.provider.model.CertInfo;
import com.renmetia.pkcs11.provider.model.JNAPrivateKey;
import com.renmetia.pkcs11.provider.model.JNAToken;
import com.renmetia.pkcs11.provider.model.Session;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JNAKeyStore extends KeyStoreSpi {


    private static final Logger log = LogManager.getLogger(JNAKeyStore.class);
    /**
     * Backing store for this keystore: the alias tables, sessions, login handling and the PKCS#11
     * wrapper all come from this token.
     */
    private JNAToken token;

    public JNAKeyStore(JNAToken token){
        this.token = token;
    }

    @Override
    public synchronized Enumeration<String> engineAliases() {
        return token.aliases();
    }

    @Override
    public boolean engineContainsAlias(String s) {
        return token.containsKey(s);
    }

    @Override
    public void engineDeleteEntry(String s) throws KeyStoreException {
        // The alias is looked up in the end-entity table first, then in the CA table. An alias
        // found in neither is ignored without an error.
        CertInfo certInfo = token.getCertInfo(s);
        if (certInfo == null){
            certInfo = token.getCaInfo(s);
        }
        if (certInfo == null){
            return;
        }
        Session opSession = certInfo.getSession();
        // When token.delete returns false, the private key is destroyed directly, but only if the
        // certificate's session is logged in at that moment.
        if (!token.delete(certInfo, true)){
            // Delete key if is loggedIn
            if (token.isLoggedInNow(opSession)) {
                Long certId = token.p11().findCertificate(opSession.id(), s);
                if (certId != null){
                    // CKA_ID
                    CK_ATTRIBUTE id = new CK_ATTRIBUTE(258L);
                    token.p11().C_GetAttributeValue(opSession.id(), certId, new CK_ATTRIBUTE[]{ id });
                    Long keyId = token.p11().findPrivateKey(opSession.id(), id.getValue());
                    if (keyId != null){
                        token.p11().C_DestroyObject(opSession.id(), keyId);
                    }
                }
            }
        }
    }

    @Override
    public Certificate engineGetCertificate(String s) {
        return token.getCertificate(s);
    }

    @Override
    public String engineGetCertificateAlias(Certificate certificate) {
        return token.getAlias(certificate);
    }

    @Override
    public Certificate[] engineGetCertificateChain(String s) {
        return token.getCertificateChain(s);
    }

    @Override
    public Date engineGetCreationDate(String s) {
        // Only getCertInfo is consulted here, so an alias it does not know gives null.
        CertInfo info = token.getCertInfo(s);
        if (info != null){
            return info.getDate();
        } else {
            return null;
        }
    }

    @Override
    public Key engineGetKey(String s, char[] chars) throws NoSuchAlgorithmException, UnrecoverableKeyException {
        CertInfo certInfo = token.getCertInfo(s);
        if (certInfo != null){
            // A cached private key's session takes priority over the certificate's session,
            // because signing runs on the key's session.
            Session session = certInfo.getPrivateKey() != null ? certInfo.getPrivateKey().getSession() : certInfo.getSession();
            // A login happens only when a password is given. engineIsKeyEntry passes null, so that
            // path never triggers a login and leaves the decision to ensureLoggedIn.
            if (!token.isLoggedInNow(session) && chars != null) {
                session=token.logIn(chars);
                if (certInfo.getPrivateKey() != null) {
                    // The cached key is moved onto the new logged-in session, and the session it
                    // replaces is freed so it does not stay open.
                    Session old = certInfo.getPrivateKey().setSession(session);
                    // in case of when other (older) was logged in.
                    token.freeSession(old);
                }
            }
            token.ensureLoggedIn(session);
            // A cached key is returned as is. Otherwise the key is searched on the token by the
            // certificate's CKA_ID, using the session chosen above, which may be the one just
            // opened.
            if (certInfo.getPrivateKey() != null){
                return certInfo.getPrivateKey();
            } else {
                Long privateKeyId = token.p11().findPrivateKey(session.id(), certInfo.getId());
                if (privateKeyId == null) {
                    return null;
                }
                // The cast requires an RSA public key; the modulus and algorithm name are copied
                // into the handle-only private key.
                RSAPublicKey publicKey = (RSAPublicKey) certInfo.getCert().getPublicKey();
                JNAPrivateKey privateKey = new JNAPrivateKey(session, privateKeyId, certInfo.getId(),
                        publicKey.getModulus(), publicKey.getAlgorithm());
                // The key is cached on the CertInfo, so later calls return the same object without
                // searching the token again.
                certInfo.setPrivateKey(privateKey);
                return privateKey;
            }
        } else {
            // An unknown alias throws instead of returning null, and engineIsKeyEntry turns that
            // into false.
            throw new UnrecoverableKeyException();
        }
    }

    @Override
    public boolean engineIsCertificateEntry(String s) {
        // True whenever the alias is in the certificate table, whether or not a private key is
        // also present.
        return token.getCertInfo(s) != null;
    }

    @Override
    public boolean engineIsKeyEntry(String s) {
        try{
            // The call can attach a newly found private key to the CertInfo as a side effect. Any
            // failure is logged and reported as "not a key entry".
            return null != engineGetKey(s, null);
        } catch (Exception e){
            log.warn("error obteniendo llave de alias {}", s, e);
            return false;
        }
    }

    @Override
    public void engineLoad(InputStream inputStream, char[] chars) throws IOException, NoSuchAlgorithmException, CertificateException {
        // The input stream is never read; the token's own objects are the source.
        token.fillCertificates();
        // Without a password, only certificates are loaded; with one, a login opens a session that
        // updateKeys uses.
        if (chars != null) {
            Session session = token.logIn(chars);
            token.updateKeys(session);
        }
    }

    @Override
    public void engineSetCertificateEntry(String s, Certificate certificate) throws KeyStoreException {
        try {
            // The alias is converted with String.getBytes(), so it becomes the certificate's
            // CKA_ID in the platform's default charset.
            insertCertificate(certificate, s.getBytes(), s);
        } catch (CertificateEncodingException e) {
            throw new KeyStoreException(e);
        }
    }

    /**
     * Chooses how a changed certificate is replaced: true overwrites attributes on the existing
     * object, false destroys the object and creates it again.
     */
    private boolean updateCert = false;

    /**
     * Returns the CertInfo for the label, creating a token object only when neither table has it.
     * An existing entry with a different signature is replaced in place and the same CertInfo is
     * returned.
     */
    private CertInfo insertCertificate(Certificate c, byte[] id, String label) throws CertificateEncodingException {
        X509Certificate cert = (X509Certificate) c;
        boolean ca = cert.getBasicConstraints() != -1;
        // For example, a CA certificate with serial 4660 gets label "4660", whatever alias the
        // caller passed.
        label = ca ? cert.getSerialNumber().toString() : label;
        CertInfo existing = token.getCertInfo(label);
        if (existing == null){
            existing = token.getCaInfo(label);
        }
        // New objects are created on the token's most recent session, not on the session of any
        // key.
        Session session = token.getLastSession();
        if (existing != null){
            // Identical signatures are treated as the same certificate, so nothing is written to
            // the token.
            if (!Arrays.equals(existing.getCert().getSignature(), cert.getSignature())){
                if (updateCert) {
                    updateCert(id, label, cert, existing, session);
                } else {
                    recreateCert(id, label, cert, existing, session);
                }
            }
            log.debug("no need to create a new cert, returning existing with alias {}", label);
            return existing;
        }
        token.dump();
        long obj = createCert(id, label, cert, session);
        log.info("cert created with id: {}, label: {}, serial: {} with obj id: {}", new String(id), label, cert.getSerialNumber(), obj);
        CertInfo certInfo = new CertInfo(session, label, id, obj, cert);
        // The new entry is registered only after C_CreateObject returns a handle, so a failed
        // creation leaves the tables unchanged.
        token.insert(certInfo);
        return certInfo;
    }

    /**
     * The old object is destroyed before the new one is created, so both never exist at once. The
     * handle stored in existing is then updated to the new object.
     */
    private void recreateCert(byte[] id, String label, X509Certificate cert, CertInfo existing, Session session) throws CertificateEncodingException {
        // Destroy and create object again
        token.p11().C_DestroyObject(session.id(), existing.getObjectId());
        long obj = createCert(id, label, cert, session);
        // update CertInfo
        existing.setObjectId(obj);
        // The certificate is read back from the token through the entry's own session, which may
        // differ from the session used to create it. The log below compares that copy with the
        // requested certificate.
        existing.setCert(token.p11().getCertificate(existing.getSession().id(), existing.getObjectId()));

        if (log.isInfoEnabled()){
            if(Arrays.equals(existing.getCert().getSignature(), cert.getSignature())){
                log.info("updated cert with id: {}, label: {}, serial: {} with obj id: {}", new String(id), label, cert.getSerialNumber(), existing.getObjectId());
            } else {
                log.info("cert not updated with id: {}, label: {}, serial: {} with obj id: {}", new String(id), label, cert.getSerialNumber(), existing.getObjectId());
            }
        }
    }

    /**
     * CKA_TOKEN true makes the object persist on the token. CA certificates take category 2 and
     * their serial bytes as CKA_ID, while others take category 1 and the given id.
     */
    private long createCert(byte[] id, String label, X509Certificate cert, Session session) throws CertificateEncodingException {
        boolean ca = cert.getBasicConstraints() != -1;
        CK_ATTRIBUTE[] pTemplate = new CK_ATTRIBUTE[]{
                // Template for cert
                new CK_ATTRIBUTE(1L, true), // CKA_TOKEN
                new CK_ATTRIBUTE(368L, true), // CKA_MODIFIABLE
                new CK_ATTRIBUTE(0L, 1L), // CKA_CLASS: certificate
                new CK_ATTRIBUTE(128L, 0L), // CKA_CERTIFICATE_TYPE: X.509
                new CK_ATTRIBUTE(135L, ca ? 2 : 1), // CKA_CERTIFICATE_CATEGORY: authority or token user
                // X509 cert parts
                new CK_ATTRIBUTE(257L, cert.getSubjectX500Principal().getEncoded()), // CKA_SUBJECT
                new CK_ATTRIBUTE(129L, cert.getIssuerX500Principal().getEncoded()), // CKA_ISSUER
                new CK_ATTRIBUTE(130L, cert.getSerialNumber().toByteArray()), // CKA_SERIAL_NUMBER
                // encoded cert
                new CK_ATTRIBUTE(17L, cert.getEncoded()), // CKA_VALUE
                // extra bits
                new CK_ATTRIBUTE(258L, ca ? cert.getSerialNumber().toByteArray() : id), // CKA_ID
                new CK_ATTRIBUTE(3L, label) // CKA_LABEL
        };
        // Returns the token's object handle, which CertInfo stores as its object id.
        long obj = token.p11().C_CreateObject(session.id(), pTemplate);
        if (log.isInfoEnabled()) {
            log.info("cert created with id: {}, label: {}, serial: {} with obj id: {}", new String(id), label, cert.getSerialNumber(), obj);
        }
        return obj;
    }

    /**
     * Only issuer, serial number and encoded value are overwritten. Subject, CKA_ID and label keep
     * their old values.
     */
    private void updateCert(byte[] id, String label, X509Certificate cert, CertInfo existing, Session session) throws CertificateEncodingException {
        // Attributes to overwrite on the existing cert object
        CK_ATTRIBUTE[] pTemplate = new CK_ATTRIBUTE[]{
                // X509 cert parts
                new CK_ATTRIBUTE(129L, cert.getIssuerX500Principal().getEncoded()), // CKA_ISSUER
                new CK_ATTRIBUTE(130L, cert.getSerialNumber().toByteArray()), // CKA_SERIAL_NUMBER
                // encoded cert
                new CK_ATTRIBUTE(17L, cert.getEncoded()) // CKA_VALUE
        };
        if (log.isInfoEnabled()) {
            log.info("updating cert with id: {}, label: {}, serial: {} with obj id: {}", new String(id), label, cert.getSerialNumber(), existing.getObjectId());
        }
        token.p11().C_SetAttributeValue(session.id(), existing.getObjectId(), pTemplate);
        // The cached certificate is refreshed from the token, not taken from the argument, so it
        // reflects what the token actually holds.
        existing.setCert(token.p11().getCertificate(existing.getSession().id(), existing.getObjectId()));
        if (log.isInfoEnabled()){
            if(Arrays.equals(existing.getCert().getSignature(), cert.getSignature())){
                log.info("updated cert with id: {}, label: {}, serial: {} with obj id: {}", new String(id), label, cert.getSerialNumber(), existing.getObjectId());
            } else {
                log.info("cert not updated with id: {}, label: {}, serial: {} with obj id: {}", new String(id), label, cert.getSerialNumber(), existing.getObjectId());
            }
        }
    }

    @Override
    public void engineSetKeyEntry(String s, byte[] bytes, Certificate[] certificates) throws KeyStoreException {
        // Raw encoded keys cannot be imported; this throws an unchecked exception, not
        // KeyStoreException.
        throw new UnsupportedOperationException();
    }

    @Override
    public void engineSetKeyEntry(String s, Key key, char[] chars, Certificate[] certificates) throws KeyStoreException {
        // The key must already be a token object, and the password argument is not used.
        if (key instanceof JNAPrivateKey) {
            JNAPrivateKey privateKey = (JNAPrivateKey) key;
            // Each certificate in the chain goes through insertCertificate with the alias as id
            // and label. CA certificates land under their serial label instead.
            for (Certificate c : certificates){
                try {
                    CertInfo info = insertCertificate(c, s.getBytes(), s);
                    // Only end-entity entries get the key attached, so CA entries never report a
                    // private key.
                    if (!info.isCa()) {
                        info.setPrivateKey(privateKey);
                    }
                } catch (CertificateEncodingException e) {
                    throw new KeyStoreException(e);
                }
            }
            token.dump();
            Session session = privateKey.getSession();
            log.debug("private key {} session: {}", privateKey.getKeyHandle(), privateKey.getSession().id() );
            // The key's session must be logged in before its attributes can be changed.
            token.ensureLoggedIn(session);

            long privateKeyId = privateKey.getKeyHandle();
            // CKA_ID
            CK_ATTRIBUTE id = new CK_ATTRIBUTE(258L);
            token.p11().C_GetAttributeValue(session.id(), privateKeyId, new CK_ATTRIBUTE[]{ id });

            // The key's CKA_ID and CKA_LABEL are set to the alias, the same value the end-entity
            // certificate received, so a later findPrivateKey by that certificate's id finds this
            // key.
            id = new CK_ATTRIBUTE(258L, s);
            // CKA_LABEL
            CK_ATTRIBUTE label = new CK_ATTRIBUTE(3L, s);

            CK_ATTRIBUTE[] update = new CK_ATTRIBUTE[] { id, label };
            token.p11().C_SetAttributeValue(session.id(), privateKeyId, update);
            if (log.isInfoEnabled()) {
                log.info("key pair CKA_ID changed from {} to: {}", new String(privateKey.getId()) , s);
            }
            // The in-memory id is updated to match the token only after C_SetAttributeValue
            // succeeds.
            privateKey.setId(s.getBytes());
        } else {
            throw new KeyStoreException(new InvalidKeyException("private key must be instance of JNAPrivateKey"));
        }
    }

    @Override
    public int engineSize() {
        return token.size();
    }

    @Override
    public void engineStore(OutputStream outputStream, char[] chars) throws IOException, NoSuchAlgorithmException, CertificateException {
        // Nothing is written to the stream; changes are already on the token as they happen.
        log.warn("store not supported in PKCS11");
    }

}
