package com.renmetia.cert.profile.impl.seal;

import com.renmetia.cert.profile.PSD2SealProfile;
import com.renmetia.cert.profile.attributes.CertAttributes;
import com.renmetia.cert.profile.attributes.PSD2Attributes;
import com.renmetia.cert.profile.attributes.SealAttributes;
import com.renmetia.cryptotoken.oid.ProfilePolicy;

import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.style.BCStyle;

public final class SealProfilePSD2 extends SealProfileImpl implements PSD2SealProfile {

    private PSD2Attributes psd2Attributes;
    public SealProfilePSD2() {
    }

    public SealProfilePSD2(CertAttributes certAttributes, SealAttributes attributes, PSD2Attributes psd2Attributes) {
        super(certAttributes, attributes);
        // Assigned after the parent constructor has already run init; with the no-arg constructor
        // it has to be set through setPsd2Attributes before subject fields are built, because
        // addCIF reads it.
        this.psd2Attributes = psd2Attributes;
    }

    @Override
    protected ProfilePolicy profilePolicy() {
        return ProfilePolicy.QSeal_PSD2_Software;
    }



    @Override
    public PSD2Attributes getPsd2Attributes() {
        return psd2Attributes;
    }

    @Override
    public void setPsd2Attributes(PSD2Attributes psd2Attributes) {
        this.psd2Attributes = psd2Attributes;
    }

    @Override
    public String getTypeName(){
        return "QSEAL_PSD2";
    }


    @Override
    protected void addFirstSubjectFields(List<RDN> subjectFields) {
       addSubjectField(subjectFields,BCStyle.SERIALNUMBER,certAttributes.getSerialNumber(),true);
    }

    @Override
    protected void addCIF(List<RDN> subjectFields) {
        // Replaces the VAT string with whatever buildOrgField returns; unlike the parent there is
        // no country or serial check, and the value is still length-checked by the inherited
        // addSubjectField.
        String orgField = psd2Attributes.buildOrgField();
        addSubjectField(subjectFields,new ASN1ObjectIdentifier("2.5.4.97"),orgField,true);
    }
}
