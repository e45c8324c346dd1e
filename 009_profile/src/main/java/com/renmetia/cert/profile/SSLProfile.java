/*
 * Extends the certificate profile with a list of domains, a list of subject RDNs and a flag for
 * including QC statements, plus a default OU and a policy OID string.
 */
package com.renmetia.cert.profile;

import java.util.List;

import org.bouncycastle.asn1.x500.RDN;

/**
 * {@link CertProfile} for generating SSL cert profiles.
 * 
 *
 */
public interface SSLProfile extends CertProfile {
    public static final String DEFAULT_OU = "Certificado de Servidor Seguro SSL";
    
    public static final String qcp_web_oid_etsi_EN_319400_319499 = "0.4.0.194112.1.4";

    public abstract List<String> getDomains();

    public abstract List<RDN> createSubjectFields();
    
    public boolean includeQcStatements();

}
