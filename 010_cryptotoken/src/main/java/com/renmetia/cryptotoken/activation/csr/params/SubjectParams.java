/*
 * Wraps the applicant's subject Attributes node as an EncodableParams value, with a getter and
 * setter and no checks.
 */
package com.renmetia.cryptotoken.activation.csr.params;

import com.renmetia.ra.xml.ApplicationForm.Applicant.Attributes;

public class SubjectParams implements EncodableParams {

    private Attributes attributes;

    public SubjectParams(Attributes attributes) {
        this.attributes = attributes;
    }

    public Attributes getAttributes() {
        return attributes;
    }

    public void setAttributes(Attributes attributes) {
        this.attributes = attributes;
    }

}
