/*
 * Holds the shared settings of a certificate profile (subject attributes, contact, policy OID,
 * test flag, validity, extensions) and builds the subject distinguished name from them.
 * createSubjectFields walks a fixed attribute order between two empty hooks that subclasses fill,
 * and createSubject turns that list into an X500Name. The policy OID combines the iana code with
 * the ProfilePolicy each subclass returns, and init sets it only while none is stored. Extensions
 * are kept in a set sorted and deduplicated by OID.
 */
package com.renmetia.cert.profile.impl;

import com.renmetia.cert.profile.ContactInfo;
import com.renmetia.cert.profile.attributes.CertAttributes;
import com.renmetia.cert.profile.attributes.encoding.SubjectAttributesEncodingController;
import com.renmetia.cert.profile.exception.InvalidTimeUnitException;
import com.renmetia.cert.profile.extensions.CertExtension;
import com.renmetia.cryptotoken.oid.IANACode;
import com.renmetia.cryptotoken.oid.PolicyOID;
import com.renmetia.cryptotoken.oid.ProfilePolicy;
import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;

public abstract class BaselineCertProfile {

    protected CertAttributes certAttributes;

    protected ContactInfo contact;

    protected String policyOid;

    @JsonAlias("test")
    protected boolean testCertificate = true;

    /**
     * Default validity is 2 * 365 = 730, counted in validityUnit, which defaults to "DAYS".
     */
    protected int validity = 2 * 365;

    protected String validityUnit = TimeUnit.DAYS.name();

    /**
     * Sorted by CertExtension.compareTo, that is by OID text; adding a second extension whose OID
     * is already present leaves the first one in place.
     */
    protected Set<CertExtension> extensions = new TreeSet<>();

    protected Date expiratioDate;

    protected String iana = IANACode.ANF_ES.getIanaCode() ;

    protected BaselineCertProfile() {

    }

    protected BaselineCertProfile(CertAttributes certAttributes) {
        this.certAttributes = certAttributes;
    }

    /**
     * Stores validityUnit as given, without the check that setValidityUnit applies.
     */
    protected BaselineCertProfile(CertAttributes certAttributes, ContactInfo contact, int validity, String validityUnit) {
        this.certAttributes = certAttributes;
        this.contact = contact;
        this.validity = validity;
        this.validityUnit = validityUnit;
    }

    public String getIana() {
        return iana;
    }

    public void setIana(String iana) {
        this.iana = iana;
    }

    public Date getExpiratioDate() {
        return expiratioDate;
    }

    public void setExpirationDate(Date date) {
        this.expiratioDate = date;
    }

    public String getPolicyOid() {
        return policyOid;
    }

    public void setPolicyOid(String policyOid) {
        this.policyOid = policyOid;
    }

    public CertAttributes getCertAttributes() {
        return certAttributes;
    }

    public boolean isTestCertificate() {
        return testCertificate;
    }

    public void setTestCertificate(boolean testCertificate) {
        this.testCertificate = testCertificate;
    }

    /**
     * Null or empty values add nothing; otherwise the value is encoded for the OID, and when the
     * encoder returns null the field is dropped as well.
     */
    public void addSubjectField(List<RDN> subjectFields, ASN1ObjectIdentifier oid, String field, boolean verifyLength) {
        if (field == null || field.isEmpty()) {
            return;
        }
        ASN1Encodable value = SubjectAttributesEncodingController.getDERString(oid, field, verifyLength);
        if (value != null) {
            subjectFields.add(new RDN(oid, value));
        }
    }

    /**
     * Leaves an already stored policy OID untouched, so one set beforehand through setPolicyOid
     * wins over the derived one.
     */
    public void init() {
        if (policyOid == null) {
            updatePolicy();
        }
    }

    public void updatePolicy() {
        updatePolicy(profilePolicy());
    }

    public void updatePolicy(ProfilePolicy profilePolicy) {
        // Resolves the policy table for the current iana code, then the OID of the given policy
        // within it; changing iana later needs another call before policyOid reflects it.
        policyOid = PolicyOID.fromIANACode(iana).oid(profilePolicy);
    }

    public void setCertAttributes(CertAttributes certAttributes) {
        this.certAttributes = certAttributes;
    }

    /**
     * Attributes appear in the resulting name in the order added here, with empty ones skipped:
     * serial number, C, ST, L, O, organization identifier, OU, between whatever the two hooks add.
     */
    public List<RDN> createSubjectFields() {
        List<RDN> subjectFields = new ArrayList<>();
        addFirstSubjectFields(subjectFields);
        addSubjectField(subjectFields, BCStyle.SERIALNUMBER, certAttributes.getSerialNumber(), true);
        addSubjectField(subjectFields, BCStyle.C, certAttributes.getCountry(), true);
        addSubjectField(subjectFields, BCStyle.ST, certAttributes.getState(), true);
        addSubjectField(subjectFields, BCStyle.L, certAttributes.getCity(), true);
        addSubjectField(subjectFields, BCStyle.O, certAttributes.getOrganization(), true);
        addSubjectField(subjectFields, BCStyle.ORGANIZATION_IDENTIFIER, certAttributes.getOrgId(), true);
        addSubjectField(subjectFields, BCStyle.OU, getOrganizationalUnit(), true);
        addLastSubjectFields(subjectFields);
        return subjectFields;
    }

    /**
     * Subclasses may override this to supply a different OU value; the default is the department.
     */
    protected String getOrganizationalUnit() {
        return certAttributes.getDepartment();
    }

    public X500Name createSubject() {
        List<RDN> subjectFields = createSubjectFields();
        RDN[] rdns = new RDN[subjectFields.size()];
        return new X500Name(subjectFields.toArray(rdns));
    }

    protected abstract ProfilePolicy profilePolicy();

    protected void addLastSubjectFields(List<RDN> subjectFields) {

    }

    protected void addFirstSubjectFields(List<RDN> subjectFields) {

    }

    public ContactInfo getContact() {
        return contact;
    }

    public void setContact(ContactInfo contact) {
        this.contact = contact;
    }

    public int getValidity() {
        return validity;
    }

    public String getValidityUnit() {
        return validityUnit;
    }

    public void setValidity(int validity) {
        this.validity = validity;
    }

    public void setValidityUnit(String validityUnit) {
        // valueOf is exact and case-sensitive, so "DAYS" or "MONTH" is stored but "days" or
        // "WEEKS" is rejected; a null unit also fails and is wrapped the same way.
        try {
            ValidityUnits valid = ValidityUnits.valueOf(validityUnit);
            this.validityUnit = valid.name();
        } catch (Exception e) {
            throw new InvalidTimeUnitException(e);
        }
    }

    private enum ValidityUnits {
        SECOND, SECONDS, MINUTE, MINUTES, HOUR, HOURS, DAY, DAYS, MONTH, MONTHS, YEAR, YEARS
    }

    @JsonIgnore
    public Set<CertExtension> getExtensions() {
        // Recreates an empty sorted set if the field was nulled, so callers never get null; the
        // set returned is the live field itself.
        if (extensions == null) {
            extensions = new TreeSet<>();
        }
        return extensions;
    }

    public void addExtension(CertExtension extension){
        getExtensions().add(extension);
    }
}
