/*
 * Adds readable and replaceable PSD2 attributes to the seal profile, with a default OU that hides
 * the one inherited from SealProfile.
 */
package com.renmetia.cert.profile;

import com.renmetia.cert.profile.attributes.PSD2Attributes;

/**
 * {@link SealProfile} with additional PSD2 attributes.
 * 
 *
 */
public interface PSD2SealProfile extends SealProfile {
    String DEFAULT_OU = "Certificado Cualificado de Sello Electronico PSD2";

    public PSD2Attributes getPsd2Attributes();

    public void setPsd2Attributes(PSD2Attributes psd2Attributes);
}
