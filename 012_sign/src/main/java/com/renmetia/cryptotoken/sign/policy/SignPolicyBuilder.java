/*
 * Builds DSS signature policy objects that always carry the OID_SIGN_POLICY_ANF identifier,
 * qualified as an OID-as-URN. The overloads with more arguments start from those defaults. They
 * then set the description, policy URI and digest, and download the policy document from its URI
 * to hash it when no digest is given.
 */
package com.renmetia.cryptotoken.sign.policy;

import eu.europa.esig.dss.enumerations.DigestAlgorithm;
import eu.europa.esig.dss.enumerations.ObjectIdentifierQualifier;
import eu.europa.esig.dss.model.Policy;
import eu.europa.esig.dss.model.SpDocSpecification;
import eu.europa.esig.dss.service.http.commons.CommonsDataLoader;
import eu.europa.esig.dss.spi.DSSUtils;

public final class SignPolicyBuilder {

    public static final String OID_SIGN_POLICY_ANF = "1.3.6.1.4.1.18332.27.1.1";
    /**
     * All overloads share this loader, which keeps its default timeouts.
     */
    private static final CommonsDataLoader httpDataLoader = new CommonsDataLoader();

    public static Policy buildPolicy() {
        Policy policy = new Policy();
        defaultPolicyValues(policy);
        return policy;
    }

    public static void defaultPolicyValues(Policy policy) {
        policy.setId(OID_SIGN_POLICY_ANF);
        policy.setQualifier(ObjectIdentifierQualifier.OID_AS_URN);
        policy.setDigestAlgorithm(DigestAlgorithm.SHA256);
        // buildPolicy() on its own keeps this one-byte value, and the four-argument overload
        // overwrites it.
        policy.setDigestValue(new byte[]{0});
    }

    public static Policy buildPolicy(DigestAlgorithm signaturePolicyHashAlgo, String signaturePolicyDescription, String spURI) {
        return buildPolicy(signaturePolicyHashAlgo, signaturePolicyDescription, spURI, null);
    }

    public static Policy buildPolicy(DigestAlgorithm signaturePolicyHashAlgo, String signaturePolicyDescription,
                                     String spURI, byte[] spHash) {
        Policy signaturePolicy = buildPolicy();
        // With no hash given, the bytes at spURI are fetched over HTTP and digested with the
        // requested algorithm.
        if (spHash == null) {
            spHash = DSSUtils.digest(signaturePolicyHashAlgo, httpDataLoader.get(spURI));
        }
        signaturePolicy.setDescription(signaturePolicyDescription);
        signaturePolicy.setSpuri(spURI);
        signaturePolicy.setDigestAlgorithm(signaturePolicyHashAlgo);
        signaturePolicy.setDigestValue(spHash);
        SpDocSpecification spec = new SpDocSpecification();
        spec.setQualifier(ObjectIdentifierQualifier.OID_AS_URN);
        signaturePolicy.setSpDocSpecification(spec);
        return signaturePolicy;
    }

    public static Policy buildPolicy(DigestAlgorithm signaturePolicyHashAlgo, String spURI) {
        // Uses the URI as the description too, and always downloads the document to hash it.
        return buildPolicy(signaturePolicyHashAlgo, spURI, spURI, null);
    }

    public static Policy buildPolicy(DigestAlgorithm signaturePolicyHashAlgo, String spURI, byte[] spHash) {
        // Leaves the description null, and downloads the document only if spHash is null.
        return buildPolicy(signaturePolicyHashAlgo, null, spURI, spHash);
    }
}
