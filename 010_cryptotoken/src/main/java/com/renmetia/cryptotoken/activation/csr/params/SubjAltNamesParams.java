/*
 * Holds a profile, the applicant's SubjectAlternateNames node and an X500Name for encoding
 * alternate names. The fields are package-private, with plain accessors and no checks.
 */
package com.renmetia.cryptotoken.activation.csr.params;

import com.renmetia.cryptotoken.oid.ProfilePolicy;
import com.renmetia.ra.xml.ApplicationForm.Applicant.SubjectAlternateNames;

import org.bouncycastle.asn1.x500.X500Name;

public class SubjAltNamesParams implements EncodableParams {

    ProfilePolicy profile;
    /**
     * Not set by the constructor, so it stays null until setX500Name is called.
     */
    X500Name x500Name;
    SubjectAlternateNames subjectAlternateNames;

    public SubjAltNamesParams(ProfilePolicy profile, SubjectAlternateNames subjectAlternateNames) {
        this.profile = profile;
        this.subjectAlternateNames = subjectAlternateNames;
    }

    public ProfilePolicy getProfile() {
        return profile;
    }

    public void setProfile(ProfilePolicy profile) {
        this.profile = profile;
    }

    public X500Name getX500Name() {
        return x500Name;
    }

    public void setX500Name(X500Name x500Name) {
        this.x500Name = x500Name;
    }

    public SubjectAlternateNames getSubjectAlternateNames() {
        return subjectAlternateNames;
    }

    public void setSubjectAlternateNames(SubjectAlternateNames subjectAlternateNames) {
        this.subjectAlternateNames = subjectAlternateNames;
    }

}
