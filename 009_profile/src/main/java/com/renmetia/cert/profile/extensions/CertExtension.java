/*
 * Describes a certificate extension by OID, ASN.1 value and criticality, comparable to other
 * extensions, with a factory that returns the default implementation.
 */
package com.renmetia.cert.profile.extensions;

import com.renmetia.cert.profile.extensions.impl.CertExtensionImpl;

import org.bouncycastle.asn1.ASN1Encodable;

public interface CertExtension extends Comparable<CertExtension>{

    String getOid();

    ASN1Encodable getValue();

    boolean isCritical();

    static CertExtension build(String oid, ASN1Encodable value, boolean critical){
        return new CertExtensionImpl(oid, value, critical);
    }

}
