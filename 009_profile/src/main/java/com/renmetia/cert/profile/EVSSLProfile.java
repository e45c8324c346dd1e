/*
 * Extends the SSL profile with Extended Validation attributes, an organization identifier and its
 * extension, and OID constants named for EV policies and subject fields. Its DEFAULT_OU hides the
 * one inherited from SSLProfile.
 */
package com.renmetia.cert.profile;

import com.renmetia.cert.profile.attributes.EVAttributes;
import com.renmetia.cert.profile.extensions.CertExtension;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.style.BCStyle;

/**
 * {@link SSLProfile} with additional Extended Validation attributes.
 *
 *
 */
public interface EVSSLProfile extends SSLProfile {
    String DEFAULT_OU = "Certificado Cualificado de Servidor Seguro SSL";
    /**
     * Policy OIDs are kept as plain strings, unlike the ASN1ObjectIdentifier subject attribute
     * types below.
     */
    public static final String ev_guidelines_oid = "2.23.140.1.1";
    public static final String evcp = "0.4.0.2042.1.4";
    public static final String CABFOrganizationIdentifier = "2.23.140.3.1";
    
    /**
     * The business category type reuses the BCStyle OID from Bouncy Castle, while the three
     * jurisdiction types are built from dotted strings.
     */
    public static final ASN1ObjectIdentifier businessCategory = BCStyle.BUSINESS_CATEGORY;
    public static final ASN1ObjectIdentifier jurisdictionCountryName = new ASN1ObjectIdentifier("1.3.6.1.4.1.311.60.2.1.3");
    public static final ASN1ObjectIdentifier jurisdictionLocalityName = new ASN1ObjectIdentifier(
            "1.3.6.1.4.1.311.60.2.1.1");
    public static final ASN1ObjectIdentifier jurisdictionStateOrProvinceName = new ASN1ObjectIdentifier(
            "1.3.6.1.4.1.311.60.2.1.2");
    
    public EVAttributes getEvAttributes();

    public CertExtension getCabFOrgIdExtension();
    
    public String getOrganizationIdentifier();
}
