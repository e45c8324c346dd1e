/*
 * Adds readable and replaceable PSD2 attributes to the EV SSL profile, with its own default OU and
 * a PSD2 web policy OID string.
 */
package com.renmetia.cert.profile;

import com.renmetia.cert.profile.attributes.PSD2Attributes;

/**
 * {@link EVSSLProfile} with additional PSD2 attributes.
 * 
 *
 */
public interface PSD2SSLProfile extends EVSSLProfile {
    String qcp_web_psd2 = "0.4.0.19495.3";
    String DEFAULT_OU = "Certificado Cualificado de Servidor Seguro SSL PSD2";
    public PSD2Attributes getPsd2Attributes();

    public void setPsd2Attributes(PSD2Attributes psd2Attributes);
}
