/*
 * Builds an EV server certificate profile for a government site from the EV subject logic plus
 * site data held in a SedeAttributes object. Subject building runs through addFirstSubjectFields,
 * which forces the business category and then appends the site email, while the organization
 * identifier still comes from the EV parent.
 */
package com.renmetia.cert.profile.impl.sede;

import com.renmetia.cert.profile.BusinessCategory;
import com.renmetia.cert.profile.SedeProfile;
import com.renmetia.cert.profile.attributes.CertAttributes;
import com.renmetia.cert.profile.attributes.EVAttributes;
import com.renmetia.cert.profile.attributes.SedeAttributes;
import com.renmetia.cert.profile.impl.ssl.EVSSLProfileImpl;
import com.renmetia.cryptotoken.oid.ProfilePolicy;

import java.util.List;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.style.BCStyle;

@SuppressWarnings("serial")
public class SedeEVMedioProfile extends EVSSLProfileImpl implements
        SedeProfile {

    private SedeAttributes sedeAttributes;

    public SedeEVMedioProfile(CertAttributes certAttributes,
            SedeAttributes sedeAttributes, EVAttributes evAttributes,
            String... domains) {
        super(certAttributes, evAttributes, domains);
        this.sedeAttributes = sedeAttributes;
    }

    public SedeEVMedioProfile() {
    }

    @Override
    protected ProfilePolicy profilePolicy() {
    	return ProfilePolicy.SEDE_EV_MEDIO_OLD;
    }

    @Override
    public String getTypeName() {
        return "SEDE_EV_MEDIO";
    }

    @Override
    protected void addFirstSubjectFields(List<RDN> subjectFields ) {
        // Set before the super call because the EV step reads the business category from
        // evAttributes, so any category the caller supplied is replaced by the government-entity
        // value; evAttributes must be non-null here.
        evAttributes.setBusinessCategory(BusinessCategory.GOV_ENTITY.getValue());
        super.addFirstSubjectFields(subjectFields );

        if (sedeAttributes != null) {
            String name = sedeAttributes.getName();
            String surname = sedeAttributes.getSurname();
            String ndescriptive = sedeAttributes.getDescriptiveName();
            String email = sedeAttributes.getEmail();

            // The email is appended after the EV fields, so it follows the jurisdiction attributes
            // in the subject list.
            addSubjectField(subjectFields , BCStyle.EmailAddress, email, true);
        }
    }

    @Override
    protected void addLastSubjectFields(List<RDN> subjectFields ) {
        super.addLastSubjectFields(subjectFields );
    }

    @Override
    public SedeAttributes getSedeAttributes() {
        return sedeAttributes;
    }

    @Override
    protected String defaultOrgUnit() {
        // With no default OU, the cut-off check in BaselineSSLProfile sets the department to null
        // on either side of the date.
        return null;
    }

    @Override
    protected String getOUSuffix() {
        return null;
    }

}
