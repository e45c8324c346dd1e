/*
 * Higher-level variant of the medium AP seal profile: it keeps that subject and alternative-name
 * logic but swaps the profile policy, type name, nature text and level OID, which in turn change
 * the directory name's attribute values and OIDs.
 */
package com.renmetia.cert.profile.impl.seal;

import com.renmetia.cert.profile.attributes.CertAttributes;
import com.renmetia.cert.profile.attributes.SealAttributes;
import com.renmetia.cryptotoken.oid.IANACode;
import com.renmetia.cryptotoken.oid.PolicyOID;
import com.renmetia.cryptotoken.oid.ProfilePolicy;

public final class SealProfileAPAlto extends SealProfileAPMedio{

    public SealProfileAPAlto() {
    }

    public SealProfileAPAlto(CertAttributes certAttributes, SealAttributes attributes) {
        super(certAttributes, attributes);
    }

    @Override
    protected ProfilePolicy profilePolicy() {
        return ProfilePolicy.QSeal_AP_QSCD;
    }

    @Override
    public void init() {
        super.init();
        // Runs only when the inherited init still left no policy OID; it then uses the ANF_ES IANA
        // code regardless of the iana field.
        if(policyOid == null) {
            policyOid = PolicyOID.fromIANACode(IANACode.ANF_ES.getIanaCode()).oid(ProfilePolicy.QSeal_AP_QSCD);
        }
    }

    @Override
    public String getTypeName() {
        return "QSEAL_AP_ALTO";
    }

    @Override
    public String nature() {
        return "SELLO ELECTRONICO DE NIVEL ALTO";
    }

    @Override
    public String getPolicyOidLevel() {
        return "2.16.724.1.3.5.6.1";
    }
}
