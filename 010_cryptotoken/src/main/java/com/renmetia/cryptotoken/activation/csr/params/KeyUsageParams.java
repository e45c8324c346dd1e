/*
 * Carries an applicant form's key-usage node together with a type string as one EncodableParams
 * value; both are set by the constructor and can be replaced through setters, with no validation
 * or null checks.
 */
package com.renmetia.cryptotoken.activation.csr.params;

import com.renmetia.ra.xml.ApplicationForm.Applicant;

public class KeyUsageParams implements EncodableParams {

    private Applicant.Keyusagesnode keyusagesnode;
    private String type;

    public KeyUsageParams(Applicant.Keyusagesnode keyusagesnode, String type) {
        this.keyusagesnode = keyusagesnode;
        this.type = type;
    }

    public Applicant.Keyusagesnode getKeyusagesnode() {
        return keyusagesnode;
    }

    public void setKeyusagesnode(Applicant.Keyusagesnode keyusagesnode) {
        this.keyusagesnode = keyusagesnode;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
