/*
 * Mutable holder for one certificate extension whose identity is its OID alone: ordering and
 * equality both compare OIDs and ignore value and criticality.
 */
package com.renmetia.cert.profile.extensions.impl;

import com.renmetia.cert.profile.extensions.CertExtension;

import org.bouncycastle.asn1.ASN1Encodable;

public class CertExtensionImpl implements CertExtension{

    private String oid;
    private ASN1Encodable value;
    private boolean critical;

    public CertExtensionImpl() {
    }

    public CertExtensionImpl(String oid, ASN1Encodable value, boolean critical) {
        this.oid = oid;
        this.value = value;
        this.critical = critical;
    }

    @Override
    public String getOid() {
        return oid;
    }

    public void setOid(String oid) {
        this.oid = oid;
    }

    @Override
    public ASN1Encodable getValue() {
        return value;
    }

    public void setValue(ASN1Encodable value) {
        this.value = value;
    }

    @Override
    public boolean isCritical() {
        return critical;
    }

    public void setCritical(boolean critical) {
        this.critical = critical;
    }

    /**
     * Orders by plain string comparison of OIDs, so a TreeSet keeps extensions sorted by OID text
     * and treats two with the same OID as one entry.
     */
    @Override
    public int compareTo(CertExtension o) {
        return oid.compareTo(o.getOid());
    }

    @Override
    public boolean equals(Object obj) {
        if(!(obj instanceof CertExtension)){
            return false;
        }
        // Any CertExtension implementation with an equal OID counts as equal, whatever its value
        // or criticality.
        return oid.equals(((CertExtension)obj).getOid());
    }
}
