/*
 * Renders a profile-based certificate request as a column of titled sections, one for each group
 * of data the profile carries. mapRequest reads the request's CertProfile and checks the runtime
 * type of each group, and whether that group is present, before asking RequestDataVisualGenerator
 * for a titled pane and its key-value rows. The single titledPane variable is reassigned for each
 * section, so each row lands in the pane most recently created. The edit flag given at
 * construction goes unchanged to every row, so one mapper is either wholly editable or wholly
 * read-only.
 */
package anf.jfxclient.ui.mapper;

import anf.jfxclient.ui.requestInputs.RequestDataVisualGenerator;

import com.renmetia.cert.profile.CertProfile;
import com.renmetia.cert.profile.ContactInfo;
import com.renmetia.cert.profile.EVSSLProfile;
import com.renmetia.cert.profile.PSD2SSLProfile;
import com.renmetia.cert.profile.PSD2SealProfile;
import com.renmetia.cert.profile.SSLProfile;
import com.renmetia.cert.profile.SealProfile;
import com.renmetia.cert.profile.SedeProfile;
import com.renmetia.cert.profile.attributes.EVAttributes;
import com.renmetia.cert.profile.attributes.PSD2Attributes;
import com.renmetia.cert.profile.attributes.SealAttributes;
import com.renmetia.cert.profile.attributes.SedeAttributes;
import com.renmetia.cert.profile.impl.ssl.DVSSLProfileImpl;
import com.renmetia.cert.request.model.CertRequest;

import javafx.scene.control.TitledPane;
import javafx.scene.layout.VBox;

/**
 * Holds the request and the edit flag. Neither is reassigned after construction, so calling
 * mapRequest again on another container renders the same data.
 */
public class CertRequestMapper implements RequestMapper {

    private CertRequest request;
    private boolean edit;

    public CertRequestMapper(CertRequest request, boolean edit) {
        this.request = request;
        this.edit = edit;
    }

    @Override
    public void mapRequest(VBox container) {

        //certProfile
        TitledPane titledPane = RequestDataVisualGenerator.generateTitled(container, "certProfile");
        // The header shows only the profile name, upper-cased (a name "ev" would read "EV"), as a
        // value label. The call that makes it does not take the edit flag.
        RequestDataVisualGenerator.generateValueLabel(titledPane, request.getProfile().toUpperCase(), -1);

        CertProfile certProfile = request.getCertProfile();

        //certAttributes
        if((certProfile.getCertAttributes() != null) && !(certProfile instanceof DVSSLProfileImpl)){
            // Generic organisation attributes are shown for any profile that has them except
            // DVSSLProfileImpl, which is skipped even when its attributes are non-null.
            titledPane = RequestDataVisualGenerator.generateTitled(container, "certAttributes");
            // These row keys, such as "org-name" and "org-nif", are the same ones
            // DataCertRequestMapper uses, so both mappers render matching data under matching
            // keys.
            RequestDataVisualGenerator.generateKeyValue(edit, titledPane, "org-name", certProfile.getCertAttributes().getOrganization());
            RequestDataVisualGenerator.generateKeyValue(edit, titledPane, "org-nif", certProfile.getCertAttributes().getSerialNumber());
            RequestDataVisualGenerator.generateKeyValue(edit, titledPane, "country-code", certProfile.getCertAttributes().getCountry());
            RequestDataVisualGenerator.generateKeyValue(edit, titledPane, "state", certProfile.getCertAttributes().getState());
            RequestDataVisualGenerator.generateKeyValue(edit, titledPane, "city", certProfile.getCertAttributes().getCity());
            RequestDataVisualGenerator.generateKeyValue(edit, titledPane, "commonName", certProfile.getCertAttributes().getCommonName());
        }

        //evAttributes
        if((certProfile instanceof EVSSLProfile evProfile) && (evProfile.getEvAttributes() != null)) {
            // EV rows need both an EVSSLProfile and non-null EV attributes; any other profile
            // skips this section entirely.
            EVAttributes evAttributes = evProfile.getEvAttributes();
            titledPane = RequestDataVisualGenerator.generateTitled(container, "evAttributes");
            RequestDataVisualGenerator.generateKeyValue(edit, titledPane, "businessCategory", evAttributes.getBusinessCategory());
            RequestDataVisualGenerator.generateKeyValue(edit, titledPane, "jurisdictionCountryName", evAttributes.getJurisdictionCountryName());
            RequestDataVisualGenerator.generateKeyValue(edit, titledPane, "jurisdictionStateOrProvinceNameShort", evAttributes.getJurisdictionStateOrProvinceName());
            RequestDataVisualGenerator.generateKeyValue(edit, titledPane, "jurisdictionLocalityName", evAttributes.getJurisdictionLocalityName());
        }

        //sedeAttributes
        if(certProfile instanceof SedeProfile sedeProfile){
            SedeAttributes sedeAttributes = sedeProfile.getSedeAttributes();
            titledPane = RequestDataVisualGenerator.generateTitled(container, "sedeAttributes");
            RequestDataVisualGenerator.generateKeyValue(edit, titledPane, "descriptiveName", sedeAttributes.getDescriptiveName());
            RequestDataVisualGenerator.generateKeyValue(edit, titledPane, "sedeName", sedeAttributes.getName());
            RequestDataVisualGenerator.generateKeyValue(edit, titledPane, "sedeSurname", sedeAttributes.getSurname());
            RequestDataVisualGenerator.generateKeyValue(edit, titledPane, "sedeEmail", sedeAttributes.getEmail());
        }

        //sealAttributes
        if((certProfile instanceof SealProfile sealProfile) && (sealProfile.getSealAttributes() != null)){
            // The seal's own common name uses the key "sealCommonName", keeping it apart from the
            // generic "commonName" row in certAttributes.
            titledPane = RequestDataVisualGenerator.generateTitled(container, "sealAttributes");
            SealAttributes sealAttributes = sealProfile.getSealAttributes();
            RequestDataVisualGenerator.generateKeyValue(edit, titledPane, "description", sealAttributes.getDescription());
            RequestDataVisualGenerator.generateKeyValue(edit, titledPane, "title", sealAttributes.getTitle());
            RequestDataVisualGenerator.generateKeyValue(edit, titledPane, "name", sealAttributes.getName());
            RequestDataVisualGenerator.generateKeyValue(edit, titledPane, "surname", sealAttributes.getSurname());
            RequestDataVisualGenerator.generateKeyValue(edit, titledPane, "email", sealAttributes.getEmail());
            RequestDataVisualGenerator.generateKeyValue(edit, titledPane, "sealCommonName", sealAttributes.getCommonName());
        }

        //psd2Attributes
        PSD2Attributes psd2Attributes = null;
        // PSD2 data can come from a seal profile or an SSL profile through two separate getters.
        // Both feed one local, so at most one psd2Attributes section is built. The seal test runs
        // first, so a profile of both types uses its seal-side attributes unless they are null.
        if((certProfile instanceof PSD2SealProfile psd2Profile) && (psd2Profile.getPsd2Attributes() != null)){
            psd2Attributes = psd2Profile.getPsd2Attributes();
        } else if((certProfile instanceof PSD2SSLProfile psd2Profile) && (psd2Profile.getPsd2Attributes() != null)) {
            psd2Attributes = psd2Profile.getPsd2Attributes();
        }
        if(psd2Attributes != null){
            titledPane = RequestDataVisualGenerator.generateTitled(container, "psd2Attributes");
            RequestDataVisualGenerator.generateKeyValue(edit, titledPane, "idNCA", psd2Attributes.getIdNCA());
            RequestDataVisualGenerator.generateKeyValue(edit, titledPane, "nameNCA", psd2Attributes.getNameNCA());
            RequestDataVisualGenerator.generateKeyValue(edit, titledPane, "authNumberShort", psd2Attributes.getAuthNumber());
            RequestDataVisualGenerator.generateKeyValue(edit, titledPane, "country-code", psd2Attributes.getCountryCode());
            // Roles go through generateKeyValues, the plural call also used for domains, instead
            // of a single key-value row.
            RequestDataVisualGenerator.generateKeyValues(edit, titledPane, "roles", psd2Attributes.getRoles());
        }

        //contact
        ContactInfo contact = certProfile.getContact();
        // Contact is checked for every profile type and shown whenever it is present.
        if (contact != null) {
            titledPane = RequestDataVisualGenerator.generateTitled(container, "contact");
            RequestDataVisualGenerator.generateKeyValue(edit, titledPane, "name", contact.getName());
            RequestDataVisualGenerator.generateKeyValue(edit, titledPane, "phone", contact.getPhone());
            RequestDataVisualGenerator.generateKeyValue(edit, titledPane, "email", contact.getEmail());
        }

        //domains
        if((certProfile instanceof SSLProfile sslProfile) && (sslProfile.getDomains() != null)){
            // Domains come last and appear for any SSLProfile whose domain list is non-null. The
            // whole list goes through generateKeyValues under the single key "domainsInfoForm".
            titledPane = RequestDataVisualGenerator.generateTitled(container, "domains");
            RequestDataVisualGenerator.generateKeyValues(edit, titledPane, "domainsInfoForm", sslProfile.getDomains());
        }

    }

}
