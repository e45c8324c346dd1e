/*
 * Extends the medio-level government-site EV profile and changes only the policy, type name and OU
 * suffix, so the subject fields, the forced business category and the email field all come from
 * SedeEVMedioProfile.
 */
package com.renmetia.cert.profile.impl.sede;

import com.renmetia.cert.profile.attributes.CertAttributes;
import com.renmetia.cert.profile.attributes.EVAttributes;
import com.renmetia.cert.profile.attributes.SedeAttributes;
import com.renmetia.cryptotoken.oid.ProfilePolicy;

@SuppressWarnings("serial")
public class SedeEVAltoProfile extends SedeEVMedioProfile {

    public SedeEVAltoProfile() {
    }

    public SedeEVAltoProfile(CertAttributes certAttributes,
            SedeAttributes sedeAttributes, EVAttributes evAttributes,
            String... domains) {
        super(certAttributes, sedeAttributes, evAttributes, domains);
    }
    
    @Override
    protected ProfilePolicy profilePolicy() {
    	return ProfilePolicy.SEDE_EV_ALTO_OLD;
    }

    @Override
    public String getTypeName() {
        return "SEDE_EV_ALTO";
    }

    @Override
    protected String getOUSuffix() {
        // Returns an empty suffix where the parent returns null.
        return "";
    }
}
