/*
 * Bundles the inputs for encoding QC statements: a profile, the applicant's QcStatements node, and
 * flags for centralized and QSCD handling. The fields are package-private and are stored as given,
 * with nothing derived or validated.
 */
package com.renmetia.cryptotoken.activation.csr.params;

import com.renmetia.cryptotoken.oid.ProfilePolicy;
import com.renmetia.ra.xml.ApplicationForm.Applicant.QcStatements;

public class QcStatementsParams implements EncodableParams {

    ProfilePolicy profile;
    QcStatements qcStatements;
    boolean isCentralized;
    /**
     * Stored as passed in, unlike PoliciesParams.isQscd, which computes its value from the
     * profile.
     */
    boolean qscd;

    public QcStatementsParams(ProfilePolicy profile, QcStatements qcStatements, boolean isCentralized, boolean qscd) {
        this.profile = profile;
        this.qcStatements = qcStatements;
        this.isCentralized = isCentralized;
        this.qscd = qscd;
    }

    public ProfilePolicy getProfile() {
        return profile;
    }

    public void setProfile(ProfilePolicy profile) {
        this.profile = profile;
    }

    public QcStatements getQcStatements() {
        return qcStatements;
    }

    public void setQcStatements(QcStatements qcStatements) {
        this.qcStatements = qcStatements;
    }

    public boolean isCentralized() {
        return isCentralized;
    }

    public void setCentralized(boolean isCentralized) {
        this.isCentralized = isCentralized;
    }

    public boolean isQscd() {
        return qscd;
    }

    public void setQscd(boolean qscd) {
        this.qscd = qscd;
    }

}
