package com.renmetia.cert.profile;

import com.renmetia.cert.profile.attributes.SealAttributes;

/**
 * {@link CertProfile} for generating SEAL cert profiles.
 * 
 *
 */
public interface SealProfile extends CertProfile {
    /**
     * The PSD2 and AA.PP seal subinterfaces hide this with their own text.
     */
    String DEFAULT_OU = "Certificado Cualificado de Sello Electronico";

    SealAttributes getSealAttributes();
    
    boolean includeQcStatements();
}
