/*
 * Describes one supported RSA signature algorithm. Each instance holds the JCA name used for
 * software verification, a MessageDigest name (null means the input is signed raw), the PKCS#11
 * mechanism code, and an AlgorithmIdentifier. JNASignature reads these at construction and on each
 * sign. The constants are shared instances, so any setter changes them for every user.
 */
package com.renmetia.pkcs11.provider.impl;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class SignatureAlgorithmParam {

    // mechanism 1 is CKM_RSA_PKCS; hashing and DigestInfo wrapping are done before the token signs

    public static final SignatureAlgorithmParam RSA = new SignatureAlgorithmParam("NONEwithRSA",
                null, 1L, null);

    /**
     * Hash names must be valid MessageDigest names, and they must match the cases in
     * JNASignature's DigestInfo switch. For example, "SHA1" maps to the SHA-1 identifier, and any
     * unknown name is encoded as SHA-256.
     */
    public static final SignatureAlgorithmParam SHA1_RSA = new SignatureAlgorithmParam("SHA1withRSA",
            "SHA1", 1L,
            new AlgorithmIdentifier(PKCSObjectIdentifiers.sha1WithRSAEncryption, DERNull.INSTANCE));

    public static final SignatureAlgorithmParam SHA256_RSA = new SignatureAlgorithmParam("SHA256withRSA",
            "SHA256", 1L,
            new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE));

    public static final SignatureAlgorithmParam SHA384_RSA = new SignatureAlgorithmParam("SHA384withRSA",
            "SHA384", 1L,
            new AlgorithmIdentifier(PKCSObjectIdentifiers.sha384WithRSAEncryption, DERNull.INSTANCE));

    public static final SignatureAlgorithmParam SHA512_RSA = new SignatureAlgorithmParam("SHA512withRSA",
            "SHA512", 1L,
            new AlgorithmIdentifier(PKCSObjectIdentifiers.sha512WithRSAEncryption, DERNull.INSTANCE));

    private String signAlg;
    private String hashAlg;
    private long mechanism;
    private AlgorithmIdentifier algId;

    /**
     * The constructor is private, so the five constants are the only instances.
     */
    private SignatureAlgorithmParam(String signAlg, String hashAlg, long mechanism, AlgorithmIdentifier algId){
        this.signAlg=signAlg;
        this.hashAlg=hashAlg;
        this.mechanism=mechanism;
        this.algId=algId;
    }

    public String getSignAlg() {
        return signAlg;
    }

    public void setSignAlg(String signAlg) {
        this.signAlg = signAlg;
    }

    public String getHashAlg() {
        return hashAlg;
    }

    public void setHashAlg(String hashAlg) {
        this.hashAlg = hashAlg;
    }

    /**
     * The mechanism code is passed to SignInit. Every constant uses 1, so all DigestInfo wrapping
     * happens in JNASignature rather than on the token.
     */
    public long getMechanism() {
        return mechanism;
    }

    public void setMechanism(long mechanism) {
        this.mechanism = mechanism;
    }

    public AlgorithmIdentifier getAlgId() {
        return algId;
    }

    public void setAlgId(AlgorithmIdentifier algId) {
        this.algId = algId;
    }
}
