package com.renmetia.cert.profile.impl.ssl;

import com.renmetia.cert.profile.EVSSLProfile;
import com.renmetia.cert.profile.attributes.CertAttributes;
import com.renmetia.cert.profile.attributes.EVAttributes;
import com.renmetia.cert.profile.extensions.CertExtension;
import com.renmetia.cryptotoken.oid.ProfilePolicy;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.style.BCStyle;

@SuppressWarnings("serial")
public class EVSSLProfileImpl extends BaselineSSLProfile implements
        EVSSLProfile {

    protected EVAttributes evAttributes;

    /**
     * Constructor for JSON.
     */
    public EVSSLProfileImpl() {
    }

    public EVSSLProfileImpl(CertAttributes certAttributes,
            EVAttributes evAttributes, String... domains) {
        super(certAttributes, domains);
        this.evAttributes = evAttributes;
    }
    
    @Override
    protected ProfilePolicy profilePolicy() {
    	return ProfilePolicy.SSL_EV_OLD;
    }

    @Override
    public String getTypeName() {
        return "SSL_EV";
    }

    @Override
    protected void addFirstSubjectFields(
            List<RDN> subjectFields) {
        // With evAttributes null no EV fields are added; otherwise each attribute is added only
        // when non-null, in the order category, country, locality, state, and an empty string is
        // still added.
        if (evAttributes != null) {

            if (evAttributes.getBusinessCategory() != null) {
                addSubjectField(subjectFields, BCStyle.BUSINESS_CATEGORY,
                        evAttributes.getBusinessCategory(), true);
            }

            if (evAttributes.getJurisdictionCountryName() != null) {
                addSubjectField(subjectFields, jurisdictionCountryName, evAttributes
                        .getJurisdictionCountryName(), true);
            }

            if (evAttributes.getJurisdictionLocalityName() != null) {
                addSubjectField(subjectFields, jurisdictionLocalityName, evAttributes
                        .getJurisdictionLocalityName(), true);
            }

            if (evAttributes.getJurisdictionStateOrProvinceName() != null) {
                addSubjectField(subjectFields, jurisdictionStateOrProvinceName, evAttributes
                        .getJurisdictionStateOrProvinceName(), true);
            }

        }
    }

    @Override
    public EVAttributes getEvAttributes() {
        return evAttributes;
    }

    @Override
    @JsonIgnore
    public CertExtension getCabFOrgIdExtension() {

        // Returns null unless certAttributes is set and an identifier can be formed; otherwise
        // encodes a sequence of the scheme and the country as PrintableString and the reference as
        // UTF8String.
        if (certAttributes != null) {
            String organizationIdentifier = getOrganizationIdentifier();
            if (organizationIdentifier != null) {
                ASN1EncodableVector v = new ASN1EncodableVector();
                v.add(new DERPrintableString(getRegistrationSchemeId()));
                v.add(new DERPrintableString(certAttributes.getCountry()));
                v.add(new DERUTF8String(getRegistrationReference()));
                ASN1Encodable value = new DERSequence(v);
                return CertExtension.build("2.23.140.3.1", value, false);
            } else {
                return null;
            }
        }

        return null;

    }

    protected String getRegistrationReference() {
        // The subject serial number serves as the registration reference; subclasses may take it
        // from elsewhere.
        return certAttributes.getSerialNumber();
    }

    @Override
    protected void addLastSubjectFields(
            List<RDN> subjectFields) {
        String organizationIdentifier = getOrganizationIdentifier();
        if (organizationIdentifier != null) {
            addSubjectField(subjectFields, new ASN1ObjectIdentifier(
                    "2.5.4.97"),
                    organizationIdentifier, true);
        }
    }

    @Override
    public String getOrganizationIdentifier() {
        // Needs a non-empty reference and a non-null country; for example scheme VAT, country ES
        // and reference 12345 give VATES-12345. Otherwise the result is null and
        // addLastSubjectFields adds nothing.
        return getRegistrationReference() != null
                && !getRegistrationReference().isEmpty()
                && certAttributes.getCountry() != null ? getRegistrationSchemeId()
                + certAttributes.getCountry() + "-" + getRegistrationReference()
                : null;
    }

    public String getRegistrationSchemeId() {
        return "VAT";
    }

    @Override
    protected String getOUSuffix() {
        return null;
    }

    @Override
    protected String defaultOrgUnit() {
        // Returning null here means BaselineSSLProfile clears the department whatever the date.
        return null;
    }

}
