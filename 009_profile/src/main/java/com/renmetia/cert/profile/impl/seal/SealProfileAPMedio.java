/*
 * Seal profile for the AP medium level that adds Spanish-specific checks and a directory-name
 * alternative name. Subject building follows the parent's order but first requires country ES, and
 * the identifier value is added only for serial numbers starting with P, Q or S.
 * getSubjectAltNames extends the parent's email entry with an X500 name whose attributes sit on
 * numbered branches of getPolicyOidLevel, so subclasses overriding that method or nature change
 * its content. includeSubscriberFields controls whether personal subscriber data enters that name.
 */
package com.renmetia.cert.profile.impl.seal;

import com.renmetia.cert.profile.APSealProfile;
import com.renmetia.cert.profile.attributes.CertAttributes;
import com.renmetia.cert.profile.attributes.SealAttributes;
import com.renmetia.cryptotoken.oid.ProfilePolicy;

import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x509.GeneralName;

public class SealProfileAPMedio extends SealProfileImpl implements APSealProfile {

    /**
     * When false, DNI, given name and last names (branches 4, 6, 7 and 8) are left out of the
     * directory name; the other branches are unaffected.
     */
    private boolean includeSubscriberFields = true;

    public SealProfileAPMedio() {
    }

    public SealProfileAPMedio(CertAttributes certAttributes, SealAttributes attributes) {
        super(certAttributes, attributes);
    }

    @Override
    protected ProfilePolicy profilePolicy() {
        return ProfilePolicy.QSeal_AP_Software;
    }

    @Override
    public String getTypeName() {
        return "QSEAL_AP_MEDIO";
    }


    @Override
    public List<GeneralName> getSubjectAltNames() {
        List<GeneralName> subjectAltNames = super.getSubjectAltNames();
        //Directory Name
        X500NameBuilder builder = new X500NameBuilder();
        // Each attribute OID is this level OID plus one arc, e.g. "2.16.724.1.3.5.6.2" with branch
        // "3" gives "2.16.724.1.3.5.6.2.3".
        ASN1ObjectIdentifier oid = new ASN1ObjectIdentifier(getPolicyOidLevel());
        builder.addRDN(oid.branch("1"), nature());
        String org = certAttributes.getOrganization();
        if(org != null) {
            builder.addRDN(oid.branch("2"), org);
        }
        String nif = certAttributes.getSerialNumber();
        if(nif != null) {
            builder.addRDN(oid.branch("3"), nif);
        }
        String dni = sealAttributes.getDni();
        if (includeSubscriberFields && dni != null){
            builder.addRDN(oid.branch("4"),dni);
        }
        String serviceName = certAttributes.getCommonName();
        if(serviceName != null) {
            builder.addRDN(oid.branch("5"), serviceName);
        }
        String name = sealAttributes.getName();
        if(includeSubscriberFields && name != null) {
            builder.addRDN(oid.branch("6"), name);
        }
        // Missing last names are filled by splitting surname on single spaces, e.g. "Alpha Beta"
        // gives lastName1 "Alpha" and lastName2 "Beta"; when the split runs it overwrites a last
        // name that was already set, and words past the second are dropped.
        if(includeSubscriberFields){
            String surname = sealAttributes.getSurname();
            String lastName1 = sealAttributes.getLastName1();
            String lastName2 = sealAttributes.getLastName2();
            if((lastName1 == null || lastName2 ==null) && surname != null){
                String[] split = surname.split(" ");
                if(split.length>0){
                    lastName1 =  split[0];
                }
                if(split.length>1){
                    lastName2 =  split[1];
                }
            }
            if(lastName1 != null && !lastName1.isEmpty()) {
                builder.addRDN(oid.branch("7"), lastName1);
            }
            if(lastName2 != null && !lastName2.isEmpty()) {
                builder.addRDN(oid.branch("8"), lastName2);
            }
        }
        String mail = sealAttributes.getEmail();
        if (mail != null) {
            builder.addRDN(oid.branch("9"), mail);
        }

        X500Name dirName = builder.build();
        // The name is added as one directoryName entry after any email entry from the parent.
        GeneralName gn = new GeneralName(GeneralName.directoryName, dirName.toASN1Primitive());
        subjectAltNames.add(gn);
        return subjectAltNames;
    }

    @Override
    public String nature() {
        return "SELLO ELECTRONICO DE NIVEL MEDIO";
    }

    @Override
    public String getPolicyOidLevel() {
        return "2.16.724.1.3.5.6.2";
    }

    @Override
    protected void addCIF(List<RDN> subjectFields) {
        // Serial numbers that are null or do not start with P, Q or S throw, e.g. "B000" fails
        // with ERR_INVALID_NIF:B000, before the parent adds the VAT identifier.
        if(certAttributes.getSerialNumber() == null || !(certAttributes.getSerialNumber().startsWith("P")
            || certAttributes.getSerialNumber().startsWith("Q") || certAttributes.getSerialNumber().startsWith("S"))) {
            throw new RuntimeException("ERR_INVALID_NIF:"+certAttributes.getSerialNumber());
        }
        super.addCIF(subjectFields);
    }

    @Override
    public List<RDN> createSubjectFields() {
        // Only the exact country "ES" passes; null or any other value throws before any field is
        // built.
        if (certAttributes.getCountry()==null || !(certAttributes.getCountry().equals("ES"))) {
            throw new RuntimeException("ERR_INVALID_COUNTRY:"+certAttributes.getCountry());
        }
        return super.createSubjectFields();
    }

    public boolean isIncludeSubscriberFields() {
        return includeSubscriberFields;
    }

    public void setIncludeSubscriberFields(boolean includeSubscriberFields) {
        this.includeSubscriberFields = includeSubscriberFields;
    }
}
