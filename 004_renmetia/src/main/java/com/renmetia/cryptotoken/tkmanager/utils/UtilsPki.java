/*
 * Static wrappers over JCA for asymmetric encryption and decryption with a caller-chosen algorithm
 * and provider, AES with a password-derived or given key, signing and verification, a Windows
 * certificate import, and key and provider helpers. Every cipher call follows one path: a Cipher
 * is initialised, fed in fixed-size chunks by an updateBuffer overload, and finished with doFinal.
 * A single static ProgressListener is polled before each chunk, and a cancel surfaces as
 * InterruptedException, which some methods wrap and others declare. Checked failures are either
 * declared or rethrown as EncryptException, ANFSignatureException or ANFVerifySignatureException,
 * which need no throws clause.
 */
package com.renmetia.cryptotoken.tkmanager.utils;

import com.renmetia.cert.utils.AgregarProveedor;
import com.renmetia.cryptotoken.api.sign.exception.ANFSignatureException;
import com.renmetia.cryptotoken.api.sign.exception.ANFVerifySignatureException;
import com.renmetia.cryptotoken.api.tkmanager.exception.EncryptException;
import com.renmetia.cryptotoken.log.Logger;
import com.renmetia.utils.ProgressListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Enumeration;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class UtilsPki {

    private static final Logger log = Logger.getLogger(UtilsPki.class);
    /**
     * AES key sizes in bits. generateSecretKey takes bytes, so 256 here matches an argument of 32.
     */
    public static final int[] KeySizeAES = new int[]{128, 192, 256};
    /**
     * Static, so one listener is shared by all calls on all threads; null turns cancellation off.
     */
    private static ProgressListener progListener;

    /**
     * Uses InterruptedException only as a cancel signal with the message "cancel"; the thread's
     * interrupt flag is not touched.
     */
    private static void checkCancel() throws InterruptedException {
        if (progListener != null && progListener.canceled()) {
            throw new InterruptedException("cancel");
        }

    }

    public static byte[] cipherData(byte[] data, Provider prov, PublicKey pubKey, String algorithm) {
        try {

            Cipher rsa = Cipher.getInstance(algorithm, prov);
            rsa.init(Cipher.ENCRYPT_MODE, pubKey, new SecureRandom());
            // The chunked update output is dropped and only doFinal's result is returned. This
            // relies on the cipher holding all input until doFinal, as JCA RSA ciphers do.
            updateBuffer(data, rsa, 32);
            byte[] ciphertext = rsa.doFinal();

            return ciphertext;
        } catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException
                | IllegalBlockSizeException | BadPaddingException | InterruptedException | IOException e) {
            throw new EncryptException("ERR_ENCRYPT", e);
        }
    }

    /**
     * Same steps as the public-key overload, but failures are declared rather than wrapped in
     * EncryptException.
     */
    public static byte[] cipherData(byte[] data, Provider prov, PrivateKey privKey, String algorithm)
            throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException,
            BadPaddingException, InterruptedException, IOException {
        Cipher rsa = Cipher.getInstance(algorithm, prov);
        rsa.init(Cipher.ENCRYPT_MODE, privKey, new SecureRandom(new byte[]{0}));
        updateBuffer(data, rsa, 32);
        byte[] ciphertext = rsa.doFinal();
        return ciphertext;
    }

    public static byte[] encryptDataAES(byte[] data, String password, String hashAlg, BLOQ_CIPHER_TYPE bloq)
            throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException,
            BadPaddingException, InvalidAlgorithmParameterException, InterruptedException, IOException {
        // The key is the digest of the password's bytes in the platform default charset, so the
        // digest length sets the AES size. MD5 gives 16 bytes and AES-128, SHA-256 gives 32 bytes
        // and AES-256, and SHA-1's 20 bytes make Cipher.init throw InvalidKeyException.
        MessageDigest msgDigest = MessageDigest.getInstance(hashAlg);
        msgDigest.update(password.getBytes());
        checkCancel();
        byte[] keyScretD = msgDigest.digest();
        SecretKeySpec skeySpec = new SecretKeySpec(keyScretD, "AES");
        return encryptDataAES(data, bloq, skeySpec);
    }

    public static byte[] encryptDataAES(byte[] data, BLOQ_CIPHER_TYPE bloq, SecretKey skeySpec)
            throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
            InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, InterruptedException, IOException {
        // The IV is the sixteen ASCII bytes of the zero-digit string and is the same on every
        // call; decryptDataAES builds the same IV, which lets the two pair up.
        IvParameterSpec algParam = new IvParameterSpec("0000000000000000".getBytes());
        // With NoPadding, ECB and CBC need input that is a whole number of 16-byte blocks;
        // otherwise doFinal throws IllegalBlockSizeException.
        Cipher rsa = javax.crypto.Cipher.getInstance("AES/" + bloq.name() + "/NoPadding");
        rsa.init(Cipher.ENCRYPT_MODE, skeySpec, algParam);
        // The update output and the doFinal output are joined in that order. For 32 bytes in CBC,
        // chunks of 10, 10, 10 and 2 give no output, 16 bytes, no output and 16 bytes, and doFinal
        // adds nothing.
        byte[] updateBuffer = updateBuffer(data, rsa, 10);
        byte[] ciphertext = rsa.doFinal();
        byte[] ciphered = new byte[updateBuffer.length + ciphertext.length];
        System.arraycopy(updateBuffer, 0, ciphered, 0, updateBuffer.length);
        System.arraycopy(ciphertext, 0, ciphered, updateBuffer.length, ciphertext.length);
        return ciphered;
    }

    /**
     * Streaming variant that writes output to out as it is produced, with doFinal's bytes last.
     * Neither stream is closed here, so the caller owns both.
     */
    public static void encryptDataAES(java.io.InputStream input, BLOQ_CIPHER_TYPE bloq, SecretKey skeySpec, java.io.OutputStream out)
            throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException,
            IllegalBlockSizeException, BadPaddingException, InterruptedException, IOException {
        IvParameterSpec algParam = new IvParameterSpec("0000000000000000".getBytes());
        Cipher rsa = javax.crypto.Cipher.getInstance("AES/" + bloq.name() + "/NoPadding");
        rsa.init(Cipher.ENCRYPT_MODE, skeySpec, algParam);
        updateBuffer(input, rsa, 1024, out);
        byte[] ciphertext = rsa.doFinal();
        out.write(ciphertext);
    }

    private static void updateBuffer(InputStream input, Cipher rsa, int bufferSize, OutputStream out)
            throws InterruptedException, IOException {
        while (true) {
            checkCancel();
            byte[] buf = new byte[bufferSize];
            // read blocks until at least one byte arrives or the stream ends; -1 ends the loop.
            int read = input.read(buf);
            if (read == -1) {
                break;
            }

            // Copies only the bytes actually read, so a short read does not pass leftover buffer
            // contents to the cipher.
            byte[] buffer = new byte[read];
            System.arraycopy(buf, 0, buffer, 0, read);
            byte[] update = rsa.update(buffer);
            // update can return null when no full block is ready yet, leaving nothing to write.
            if (update != null) {
                out.write(update);
            }
        }
    }

    private static byte[] updateBuffer(byte[] data, Cipher rsa, int bufferSize) throws InterruptedException, IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // Walks the array in slices of bufferSize with a shorter last slice, so 25 bytes at size
        // 10 go in as 10, 10 and 5. Empty data skips the loop, including its cancel check, and
        // returns an empty array.
        for (int i = 0; i < data.length; i += bufferSize) {
            checkCancel();
            byte[] buf = new byte[Math.min(bufferSize, (data.length - i))];
            System.arraycopy(data, i, buf, 0, buf.length);
            byte[] update = rsa.update(buf);
            if (update != null) {
                out.write(update);
            }
        }

        return out.toByteArray();
    }

    /**
     * length is in bytes, unlike KeySizeAES, so 32 gives a 256-bit key. SecretKeySpec does not
     * check AES sizes, so a length such as 20 fails only later, at Cipher.init.
     */
    public static SecretKey generateSecretKey(int length) throws InterruptedException {
        AgregarProveedor.agregarBouncyCastleProvider();
        checkCancel();
        SecureRandom rnd = new SecureRandom();
        byte[] key = new byte[length];
        rnd.nextBytes(key);

        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
        return skeySpec;
    }

    /**
     * Mirrors the password overload of encryptDataAES with the same digest, IV and mode name, but
     * uses 2048-byte chunks. Every failure, including a cancel, becomes EncryptException
     * ERR_DECRYPT_AES.
     */
    public static byte[] decryptDataAES(byte[] data, String password, String hashAlg,
            BLOQ_CIPHER_TYPE bloq) {
        try {
            MessageDigest msgDigest = MessageDigest.getInstance(hashAlg);
            msgDigest.update(password.getBytes());
            byte[] keyScretD = msgDigest.digest();

            SecretKeySpec skeySpec = new SecretKeySpec(keyScretD, "AES");
            IvParameterSpec algParam = new IvParameterSpec("0000000000000000".getBytes());

            Cipher rsa = javax.crypto.Cipher.getInstance("AES/" + bloq.name() + "/NoPadding");
            rsa.init(Cipher.DECRYPT_MODE, skeySpec, algParam);
            byte[] updateBuffer = updateBuffer(data, rsa, 2048);
            byte[] ciphertext = rsa.doFinal();
            byte[] deciphered = new byte[updateBuffer.length + ciphertext.length];
            System.arraycopy(updateBuffer, 0, deciphered, 0, updateBuffer.length);
            System.arraycopy(ciphertext, 0, deciphered, updateBuffer.length, ciphertext.length);
            return deciphered;
        } catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException
                | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException | InterruptedException | IOException e) {
            throw new EncryptException("ERR_DECRYPT_AES", e);
        }
    }

    public static byte[] decipherData(byte[] encryptedData, Provider prov, PrivateKey priKey, String algorithm) {
        try {
            Cipher rsa = Cipher.getInstance(algorithm, prov);
            rsa.init(Cipher.DECRYPT_MODE, priKey);
            // As in cipherData, the chunk output is discarded and the whole plaintext comes from
            // doFinal.
            updateBuffer(encryptedData, rsa, 32);

            byte[] cleartext = rsa.doFinal();
            return cleartext;
        } catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException | InterruptedException | IOException e) {
            throw new EncryptException("ERR_DECIPHER", e);
        }
    }

    /**
     * Reverses the private-key overload of cipherData when given the same algorithm and the
     * matching public key.
     */
    public static byte[] decipherData(byte[] encryptedData, Provider prov, PublicKey pubKey, String algorithm) {
        try {

            Cipher rsa = Cipher.getInstance(algorithm, prov);
            rsa.init(Cipher.DECRYPT_MODE, pubKey);
            updateBuffer(encryptedData, rsa, 32);

            byte[] cleartext = rsa.doFinal();
            return cleartext;
        } catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException | InterruptedException | IOException e) {
            throw new EncryptException("ERR_DECIPHER", e);
        }
    }

    /**
     * Looks the provider up by its registered name, so an unregistered name fails with
     * NoSuchProviderException, wrapped the same way as an unknown algorithm.
     */
    public static Signature getSignature(String algorithm, String providerName) {

        try {
            Signature result = Signature.getInstance(algorithm, providerName);
            return result;
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            throw new ANFSignatureException(e);
        }

    }

    public static Signature getSignature(String algorithm, Provider provider) {

        try {
            Signature result = Signature.getInstance(algorithm, provider);
            return result;
        } catch (NoSuchAlgorithmException e) {
            throw new ANFSignatureException(e);
        }

    }

    /**
     * Logs the algorithm and the Signature object, then delegates to signature.
     */
    public static byte[] signData(byte[] data, PrivateKey priKey, String algorithm, Provider prov) {
        try {
            log.info("UtilsPKI.signData\nalg:" + algorithm + "\n");
            Signature sign = Signature.getInstance(algorithm, prov);
            log.info("Signature instance: " + sign);
            return signature(data, priKey, sign);

        } catch (UnrecoverableKeyException | InvalidKeyException | NoSuchAlgorithmException | KeyStoreException | SignatureException e) {
            throw new ANFSignatureException(e);
        }
    }

    public static byte[] signData(byte[] data, PrivateKey priKey, String algorithm, String prov) {
        try {

            Signature sign = Signature.getInstance(algorithm, prov);
            return signature(data, priKey, sign);

        } catch (UnrecoverableKeyException | InvalidKeyException | NoSuchAlgorithmException | NoSuchProviderException | KeyStoreException | SignatureException e) {
            throw new ANFSignatureException(e);
        }
    }

    /**
     * Calls initSign, update over the whole array and sign, in that order. After sign, the
     * Signature resets and can be reused after another init.
     */
    private static byte[] signature(byte[] data, PrivateKey priKey, Signature sign) throws NoSuchAlgorithmException,
            KeyStoreException, UnrecoverableKeyException, InvalidKeyException, SignatureException {
        log.info("sign.initSign()");
        sign.initSign(priKey);
        log.info("sign.update() data with length: " + data.length);
        sign.update(data);
        log.info("sign.sign()");
        byte[] signedData = sign.sign();
        log.info("signedData: " + (signedData != null ? "OK" : "NULL"));
        return signedData;
    }

    /**
     * A signature that does not match returns false, while a malformed one may throw
     * SignatureException, which becomes ANFVerifySignatureException here.
     */
    public static boolean verifyData(byte[] data, byte[] signedData, PublicKey pubKey, String algorithm, Provider prov) {
        try {
            log.info("UtilsPKI.verifyData\nalg:" + algorithm + "\n");
            Signature sign = Signature.getInstance(algorithm, prov);

            log.info("Signature instance: " + sign);
            return verify(data, signedData, pubKey, sign);
        } catch (UnrecoverableKeyException | InvalidKeyException | NoSuchAlgorithmException | KeyStoreException | SignatureException e) {
            throw new ANFVerifySignatureException(e);
        }

    }

    /**
     * Same check with the provider named by a string; failures are declared instead of wrapped.
     */
    public static boolean verifyData(byte[] data, byte[] signedData, PublicKey pubKey,
            String algorithm, String prov) throws NoSuchAlgorithmException, KeyStoreException, UnrecoverableKeyException,
            InvalidKeyException, SignatureException, NoSuchProviderException {
        Signature sign = Signature.getInstance(algorithm, prov);
        return verify(data, signedData, pubKey, sign);
    }

    private static boolean verify(byte[] data, byte[] signedData, PublicKey pubKey, Signature sign) throws NoSuchAlgorithmException,
            KeyStoreException, UnrecoverableKeyException, InvalidKeyException, SignatureException {
        log.info("sign.initVerify()");
        sign.initVerify(pubKey);
        log.info("sign.update() data with length: " + data.length);
        sign.update(data);
        log.info("sign.verify() signedData length:" + signedData.length);
        boolean verify = sign.verify(signedData);
        log.info("verify: " + verify);
        return verify;
    }

    public static void importCertInWinStore(Certificate cert,String alias) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException{
        
        // Windows-MY is the SunMSCAPI view of the current user's personal store and exists only on
        // Windows; elsewhere getInstance throws KeyStoreException.
        KeyStore ks=KeyStore.getInstance("Windows-MY");
        ks.load(null,null);
        // With this store type, the entry is written into the Windows store by this call, without
        // a later store().
        ks.setCertificateEntry(alias, cert);
    }

    public static void listProviders() {
        try {
            Provider[] p = Security.getProviders();
            for (Provider p1 : p) {
                log.info(p1);
                // Provider extends Properties, so keys() lists its registered entries, such as
                // service type and algorithm names and their aliases.
                Enumeration e = p1.keys();
                while (e.hasMoreElements()) {
                    log.info("\t" + e.nextElement());
                }
            }

        } catch (Exception e) {
            log.error(e);
        }
    }

    public static byte[] getRandomKey(int count) {
        SecureRandom rnd = new SecureRandom();
        byte[] result = new byte[count];
        for (int cont = 0; cont < count; cont++) {
            // nextInt(100) limits each byte to 0 through 99, so a count of 3 could give 7, 93 and
            // 0.
            result[cont] = (byte) rnd.nextInt(100);
        }
        return result;
    }

    public static void setProgListener(ProgressListener progListener) {
        UtilsPki.progListener = progListener;
    }

    public static ProgressListener getProgListener() {
        return progListener;
    }

}
