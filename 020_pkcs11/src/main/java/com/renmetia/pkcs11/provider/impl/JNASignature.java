/*
 * Signs on a PKCS#11 token and verifies in software, both behind the JCA SignatureSpi interface.
 * initSign binds a JNAPrivateKey's session and starts the token's signing operation with the
 * configured mechanism. Updates feed either a MessageDigest or a raw buffer, and engineSign wraps
 * the digest in a DigestInfo before two C_Sign calls. initVerify instead routes all data to a
 * software Signature of the same algorithm name. The action field records the last init and
 * controls which path update, sign and verify take.
 */
package com.renmetia.pkcs11.provider.impl;

import com.renmetia.pkcs11.jna.CKM;
import com.renmetia.pkcs11.jna.LongRef;
import com.renmetia.pkcs11.provider.model.JNAPrivateKey;
import com.renmetia.pkcs11.provider.model.JNAToken;
import com.renmetia.pkcs11.provider.model.Session;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.util.Map;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.util.encoders.Hex;

public class JNASignature extends SignatureSpi {

    private static final Logger log = LogManager.getLogger(JNASignature.class);

    private enum Action { SIGN, VERIFY }

    /**
     * Holds values from engineSetParameter; they are only returned by engineGetParameter and do
     * not affect signing.
     */
    private Map<String, Object> params = new TreeMap<>();
    private JNAToken token;
    private Action action;
    private Signature verify;
    private MessageDigest digester;
    /**
     * Set by engineInitSign and used by every later update and sign call, so init must come first.
     */
    private Session session;
    private ByteArrayOutputStream buffer;
    private SignatureAlgorithmParam param;

    public JNASignature(JNAToken token, SignatureAlgorithmParam param) throws NoSuchAlgorithmException {
        this.token=token;
        this.param =param;
        // The verifier is created up front, so an algorithm name the JCA providers lack fails in
        // the constructor.
        verify = Signature.getInstance(param.getSignAlg());
        // With no hash algorithm, the input is buffered and sent to the token unchanged, so the
        // caller supplies the exact bytes to sign.
        if (param.getHashAlg() != null){
            digester =MessageDigest.getInstance(param.getHashAlg());
        } else {
            buffer = new ByteArrayOutputStream();
        }
    }

    @Override
    protected Object engineGetParameter(String s) throws InvalidParameterException {
        return params.get(s);
    }

    @Override
    protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
        this.action=Action.SIGN;
        if (privateKey instanceof JNAPrivateKey){
            JNAPrivateKey pk = (JNAPrivateKey) privateKey;
            session= pk.getSession();
            token.ensureLoggedIn(session);
            // SignInit runs on the key's session with the mechanism from param; validate turns an
            // error return into an exception.
            token.p11().validate(token.p11().getPkcs11().SignInit(pk.getSession().id(),
                    new CKM(param.getMechanism()),
                    pk.getKeyHandle()));
        } else {
            throw new InvalidKeyException("private key is not instance of JNAPrivateKey");
        }

    }

    @Override
    protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
        this.action=Action.VERIFY;
        verify.initVerify(publicKey);
    }

    @Override
    protected void engineSetParameter(String s, Object value) throws InvalidParameterException {
        this.params.put(s, value);
    }

    @Override
    protected byte[] engineSign() throws SignatureException {
        // Besides being non-null, the action must be SIGN.
        if (this.action != null && this.action == Action.SIGN) {
            token.ensureLoggedIn(session);
            byte[] hash = null;
            if (digester != null) {
                hash=digester.digest();
                log.debug("hash before padding: {}", Hex.toHexString(hash));
                // DigestInfo must name the digest that was actually used
                ASN1ObjectIdentifier digestOid = switch (param.getHashAlg()) {
                    case "SHA1" -> OIWObjectIdentifiers.idSHA1;
                    case "SHA384" -> NISTObjectIdentifiers.id_sha384;
                    case "SHA512" -> NISTObjectIdentifiers.id_sha512;
                    default -> NISTObjectIdentifiers.id_sha256;
                };
                try {
                    // For example, a 32-byte SHA-256 hash becomes a 51-byte DigestInfo: a 19-byte
                    // algorithm prefix plus the hash. digest() has already reset the digester for
                    // the next message.
                    hash = new DigestInfo(new AlgorithmIdentifier(digestOid, DERNull.INSTANCE), hash).getEncoded();
                } catch (IOException e) {
                    throw new SignatureException(e);
                }
                log.debug("hash after padding: {}", Hex.toHexString(hash));
            } else {
                hash = buffer.toByteArray();
                // The buffer is cleared so the next signature starts from empty input.
                buffer.reset();
                log.debug("hash to sign: {}", Hex.toHexString(hash));
            }
            // first call obtains the signature length, second call signs
            LongRef len = new LongRef();
            // Passing a null output array makes the token report only the needed length in len;
            // the array is then allocated and filled by the second call.
            token.p11().validate(token.p11().getPkcs11().Sign(session.id(), hash, null, len));
            byte[] signature = new byte[(int) len.value];
            token.p11().validate(token.p11().getPkcs11().Sign(session.id(), hash, signature, len));
            return signature;
        } else {
            throw new SignatureException("invalid state, call initSign first");
        }
    }

    @Override
    protected void engineUpdate(byte b) throws SignatureException {
        if (this.action == null){
            throw new SignatureException("invalid state, call initSign or initVerify first");
        }
        if (this.action == Action.SIGN) {
            // The login state is checked on every update, not only once at init.
            token.ensureLoggedIn(session);
            if (digester != null) {
                digester.update(b);
            } else {
                try {
                    buffer.write(new byte[] { b });
                } catch (IOException e) {
                    throw new SignatureException("update byte error", e);
                }
            }
        } else {
            verify.update(b);
        }
    }

    @Override
    protected void engineUpdate(byte[] bytes, int offset, int length) throws SignatureException {
        if (this.action == null){
            throw new SignatureException("invalid state, call initSign or initVerify first");
        }

        // The range is copied into a new array for the buffer and verify paths; the digest path
        // reads the original array directly.
        byte[] update = new byte[length];
        System.arraycopy(bytes, offset, update, 0, update.length);

        if (this.action == Action.SIGN){
            token.ensureLoggedIn(session);
            if (digester != null) {
                digester.update(bytes, offset, length);
            } else {
                try {
                    buffer.write(update);
                } catch (IOException e) {
                    throw new SignatureException("update byte array error", e);
                }
            }
        } else {
            verify.update(update);
        }
    }

    @Override
    protected boolean engineVerify(byte[] bytes) throws SignatureException {
        log.info("signature to verify: [{}] {}", bytes.length, Hex.toHexString(bytes));

        if (this.action == null || this.action != Action.VERIFY){
            throw new SignatureException("invalid state, call initSign first");
        }
        // Verification is done entirely in software with the public key given to initVerify.
        return verify.verify(bytes);
    }
}
