/*
 * Loads a public key from a stream or file holding either a PEM "PUBLIC KEY" block or a PGP key
 * ring. The whole input is read into memory first, so the same bytes can be tried as PEM and then
 * as PGP. PEM content is decoded as an X.509 RSA key. PGP input yields the first encryption key
 * found, converted to a JCA key through Bouncy Castle.
 */
package com.renmetia.oauth.verifier.key.impl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.operator.jcajce.JcaKeyFingerprintCalculator;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPKeyConverter;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;
import org.bouncycastle.util.io.Streams;

public class PublicKeyUtils {

    public static PublicKey getPublicKey(InputStream in) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException, PGPException {
        PublicKey key;
        byte[] data;
        // The caller's stream is closed here once its bytes are read.
        try (InputStream source = in) {
            data = Streams.readAll(source);
        }
        try (PemReader pemReader= new PemReader(new InputStreamReader(new ByteArrayInputStream(data)))) {
            // Returns null when the bytes contain no PEM block, which sends the data to the PGP
            // path.
            PemObject obj = pemReader.readPemObject();
            if (obj != null && obj.getType().equals("PUBLIC KEY")){
                byte[] pemContent = obj.getContent();
                pemReader.close();
                X509EncodedKeySpec encodedKeySpec = new X509EncodedKeySpec(pemContent);
                // The PEM path assumes RSA; a key of another algorithm fails in generatePublic.
                KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                key = keyFactory.generatePublic(encodedKeySpec);
            }else{
                // Only the first encryption key is used when a ring holds several.
                PGPPublicKey encKey = readPublicKey(new ByteArrayInputStream(data)).get(0);
                key = convertPGPtoRSAPublicKey(encKey);
            }
            return key;
        }
    }

    public static PublicKey convertPGPtoRSAPublicKey(PGPPublicKey encKey) throws PGPException {
        // Uses the JCA provider registered under the name "BC", so Bouncy Castle must be installed
        // as a security provider.
        return new JcaPGPKeyConverter().setProvider("BC").getPublicKey(encKey);
    }

    public static List<PGPPublicKey> readPublicKey(InputStream in) throws IOException, PGPException {
        List<PGPPublicKey> keys = new ArrayList<>();
        in = PGPUtil.getDecoderStream(in);
        JcaKeyFingerprintCalculator fingerPrintCalculator = new JcaKeyFingerprintCalculator();
        PGPPublicKeyRingCollection pgpPub = new PGPPublicKeyRingCollection(in, fingerPrintCalculator);
        Iterator rIt = pgpPub.getKeyRings();
        while (rIt.hasNext()) {
            PGPPublicKeyRing kRing = (PGPPublicKeyRing) rIt.next();
            Iterator kIt = kRing.getPublicKeys();
            while (kIt.hasNext()) {
                PGPPublicKey k = (PGPPublicKey) kIt.next();

                // Signing-only keys are skipped.
                if (k.isEncryptionKey()) {
                    keys.add(k);
                }
            }
        }
        // The returned list follows ring order and then key order inside each ring.
        if(!keys.isEmpty())
            return keys;

        throw new IllegalArgumentException("Can't find encryption key in key ring.");
    }

    public static PublicKey getPublicKey(File  file) throws PGPException, NoSuchProviderException, FileNotFoundException, IOException, NoSuchAlgorithmException, InvalidKeySpecException {
        // The stream opened here is closed by the stream overload.
        InputStream in = new FileInputStream(file);
        return getPublicKey(in);
    }
}
