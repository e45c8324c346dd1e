package com.renmetia.cert.profile.impl.seal;

import com.renmetia.cert.profile.SealProfile;
import com.renmetia.cert.profile.attributes.CertAttributes;
import com.renmetia.cert.profile.attributes.SealAttributes;
import com.renmetia.cert.profile.impl.BaselineCertProfile;
import com.renmetia.cryptotoken.oid.ProfilePolicy;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.GeneralName;

public class SealProfileImpl extends BaselineCertProfile implements SealProfile {
    protected SealAttributes sealAttributes;

    public SealProfileImpl() {

    }

    public SealProfileImpl(CertAttributes certAttributes, SealAttributes sealAttributes) {
        super(certAttributes);
        this.sealAttributes = sealAttributes;
        // Must follow the assignment above, since init reads sealAttributes.
        init();
    }

    @Override
    public void init() {
        super.init();
        // A seal common name overrides the one in certAttributes, which later feeds the CN
        // fallback and subclasses that read getCommonName.
        if (sealAttributes.getCommonName() != null) {
            certAttributes.setCommonName(sealAttributes.getCommonName());
        }
    }

    @Override
    protected ProfilePolicy profilePolicy() {
        return ProfilePolicy.QSeal_Software;
    }

    @Override
    public SealAttributes getSealAttributes() {
        return sealAttributes;
    }

    @Override
    @JsonIgnore
    public int getKeyLength() {
        return certAttributes.getKeySize();
    }

    @Override
    public String getTypeName() {
        return "QSEALC";
    }

    @Override
    @JsonIgnore
    public List<GeneralName> getSubjectAltNames() {
        // Returns a new list, so subclasses can append to it; it is empty when no email is set.
        List<GeneralName> names = new ArrayList<>();
        if (sealAttributes.getEmail() != null) {
            names.add(new GeneralName(GeneralName.rfc822Name, sealAttributes.getEmail()));
        }
        return names;
    }

    @Override
    @JsonIgnore
    public List<RDN> createSubjectFields() {
        List<RDN> subjectFields = new ArrayList<>();
        addFirstSubjectFields(subjectFields);
        addSubjectField(subjectFields, BCStyle.C, certAttributes.getCountry(), true);
        addSubjectField(subjectFields, BCStyle.ST, certAttributes.getState(), true);
        addSubjectField(subjectFields, BCStyle.L, certAttributes.getCity(), true);
        addSubjectField(subjectFields, BCStyle.O, certAttributes.getOrganization(), true);
        // Uses the department directly, not getOrganizationalUnit.
        addSubjectField(subjectFields, BCStyle.OU, certAttributes.getDepartment(), true);
        addLastSubjectFields(subjectFields);
        return subjectFields;
    }

    @Override
    protected void addFirstSubjectFields(List<RDN> subjectFields) {
        addSubjectField(subjectFields, BCStyle.SERIALNUMBER, certAttributes.getSerialNumber(), true);
    }

    @Override
    protected void addLastSubjectFields(List<RDN> subjectFields) {
        // Without seal attributes neither CN nor the CIF value is added.
        if (sealAttributes != null) {
            String commonName = sealAttributes.getCommonName();
            // An empty or missing seal common name falls back to the one in certAttributes.
            if (commonName == null || commonName.isEmpty()) {
                commonName = certAttributes.getCommonName();
            }
            addSubjectField(subjectFields, BCStyle.CN, commonName, true);
            addCIF(subjectFields);
        }
    }

    protected void addCIF(List<RDN> subjectFields) {
        // Builds "VAT" + country + "-" + serial, e.g. country "ES" and serial "Q000" give
        // "VATES-Q000"; if either part is missing the field is skipped.
        if (certAttributes.getCountry() != null && certAttributes.getSerialNumber() != null) {
            addSubjectField(subjectFields, new ASN1ObjectIdentifier("2.5.4.97"), "VAT" + certAttributes.getCountry() + "-" + certAttributes.getSerialNumber(), true);
        }
    }

    @Override
    public void addSubjectField(List<RDN> subjectFields, ASN1ObjectIdentifier oid, String field, boolean verifyLength) {
        // The caller's flag is ignored: O, OU and CN are never length-checked, and every other OID
        // always is.
        verifyLength = !(oid.equals(BCStyle.O) || oid.equals(BCStyle.OU) || oid.equals(BCStyle.CN)); //Se excluyen del validado de longitud
        super.addSubjectField(subjectFields, oid, field, verifyLength);
    }

    @Override
    public boolean includeQcStatements() {
        return true;
    }
}
