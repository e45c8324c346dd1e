/*
 * Declares every input needed to build one certificate: key length, a validity amount with its
 * unit or an expiration date, subject and alternative names, contact and base attributes, policy
 * OID, test flag and extensions, with init and updatePolicy hooks for implementations. A static
 * helper maps validity unit strings to java.util.Calendar fields.
 */
package com.renmetia.cert.profile;

import com.renmetia.cert.profile.attributes.CertAttributes;
import com.renmetia.cert.profile.extensions.CertExtension;
import com.renmetia.cryptotoken.oid.ProfilePolicy;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.GeneralName;

/**
 * Base for Cert profiles, contains all information needed to build a new
 * certificate.
 *
 *
 */
public interface CertProfile {

    int getKeyLength();

    /**
     * The validity amount is counted in the unit from getValidityUnit, which
     * translateUnitStringToCalendarUnit maps to a Calendar field.
     */
    int getValidity();

    void setValidity(int validity);

    String getValidityUnit();

    void setValidityUnit(String validityUnit);

    X500Name createSubject();

    @JsonIgnore
    String getTypeName();

    ContactInfo getContact();

    void setContact(ContactInfo contact);

    CertAttributes getCertAttributes();

    void setCertAttributes(CertAttributes certAttributes);

    void setPolicyOid(String oid);

    String getPolicyOid();

    List<GeneralName> getSubjectAltNames();

    boolean isTestCertificate();

    void setTestCertificate(boolean test);

    void init();

    Set<CertExtension> getExtensions();

    void addExtension(CertExtension extension);

    Date getExpiratioDate();

    void setExpirationDate(Date date);

    /**
     * Matching is exact and case sensitive, so "DAYS" gives Calendar.DAY_OF_YEAR while "days" or
     * any unknown text gives 0. A null unit throws NullPointerException from the String switch.
     */
    static int translateUnitStringToCalendarUnit(String unit) {
        switch (unit) {
        case "SECOND":
        case "SECONDs":
        case "SECONDS":
            return Calendar.SECOND;
        case "MINUTE":
        case "MINUTES":
            return Calendar.MINUTE;
        case "HOUR":
        case "HOURS":
            return Calendar.HOUR;
        case "DAY":
        case "DAYS":
            return Calendar.DAY_OF_YEAR;
        case "MONTH":
        case "MONTHS":
            return Calendar.MONTH;
        case "YEAR":
        case "YEARS":
            return Calendar.YEAR;
        default:
            return 0;
        }
    }
    
    void setIana(String iana);
    
    void updatePolicy();
    void updatePolicy(ProfilePolicy policy);
}
