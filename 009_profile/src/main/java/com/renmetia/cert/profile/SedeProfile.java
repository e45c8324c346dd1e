package com.renmetia.cert.profile;

import com.renmetia.cert.profile.attributes.SedeAttributes;

/**
 * Generates extended validation tls profiles for electronic venues.
 * 
 *
 */
public interface SedeProfile extends EVSSLProfile {
    /**
     * Hides EVSSLProfile.DEFAULT_OU and, through it, SSLProfile.DEFAULT_OU.
     */
    String DEFAULT_OU = "SEDE ELECTRONICA";

    public SedeAttributes getSedeAttributes();

}
