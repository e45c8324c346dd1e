/*
 * Renders a web-service certificate request, whose data are flat fields and not typed profile
 * attributes, as titled sections. mapRequest builds its sections and rows from the CertificateType
 * alone: seal types, the three legal-representative types and QSEALC_PSD2 each change the layout.
 * As in CertRequestMapper, titledPane is reassigned for each section and the edit flag goes to
 * every row.
 */
package anf.jfxclient.ui.mapper;

import anf.jfxclient.resourceBundle.ResourceBundleManager;
import anf.jfxclient.ui.requestInputs.RequestDataVisualGenerator;

import com.renmetia.ws.ar.json.DataCertRequest;
import com.renmetia.ws.ar.xml.service.params.PSD2Params;
import com.renmetia.ws.ar.xml.types.CertificateType;

import javafx.scene.control.TitledPane;
import javafx.scene.layout.VBox;

public class DataCertRequestMapper implements RequestMapper {

    private DataCertRequest certRequest;
    private boolean edit;

    public DataCertRequestMapper(DataCertRequest certRequest, boolean edit) {
        this.certRequest = certRequest;
        this.edit = edit;
    }

    @Override
    public void mapRequest(VBox container) {
        TitledPane titledPane = RequestDataVisualGenerator.generateTitled(container, "certProfile");
        CertificateType profile = certRequest.getCertType();
        // The modality enum's name is the key looked up in the request resource bundle, so the
        // header reads the type followed by its localised modality text. A key absent from the
        // bundle makes getString throw MissingResourceException.
        String modality = ResourceBundleManager.getRequestBundle().getString(certRequest.getCertModality().name());
        RequestDataVisualGenerator.generateValueLabel(titledPane, profile.toString() + " " + modality, -1);

        // isRL is true only for these three constants. It decides both the section title and
        // whether the personal rows are shown.
        boolean isRL =  profile.match(
                CertificateType.REP_LEGAL_PJ,
                CertificateType.REP_LEGAL_SIN_PJ,
                CertificateType.REP_LEGAL_ADMIN_UNICOS);

        //ownerData
        if(profile.isSeal() || isRL){
            // The pane choice and the rows below give three cases. A seal that is not a
            // legal-representative type gets certAttributes with organisation and personal rows. A
            // legal representative gets certAttributes with organisation rows only. Any other type
            // gets ownerData with personal rows only.
            titledPane = RequestDataVisualGenerator.generateTitled(container, "certAttributes");
            RequestDataVisualGenerator.generateKeyValue(edit, titledPane, "org-name", certRequest.getOrgName());
            RequestDataVisualGenerator.generateKeyValue(edit, titledPane, "org-nif", certRequest.getOrgNif());
        } else {
            titledPane = RequestDataVisualGenerator.generateTitled(container, "ownerData");
        }

        if(!isRL){
            // These rows go into whichever pane was just created, certAttributes or ownerData.
            RequestDataVisualGenerator.generateKeyValue(edit, titledPane, "name", certRequest.getGivenName());
            RequestDataVisualGenerator.generateKeyValue(edit, titledPane, "surname", certRequest.getSurname());
            RequestDataVisualGenerator.generateKeyValue(edit, titledPane, "nif", certRequest.getNif());
            RequestDataVisualGenerator.generateKeyValue(edit, titledPane, "city", certRequest.getLocality());
            RequestDataVisualGenerator.generateKeyValue(edit, titledPane, "state", certRequest.getState());
            RequestDataVisualGenerator.generateKeyValue(edit, titledPane, "country-code", certRequest.getCountryCode());
        }


        //sealAttributes
        if(profile.isSeal()){
            titledPane = RequestDataVisualGenerator.generateTitled(container, "sealAttributes");
            RequestDataVisualGenerator.generateKeyValue(edit, titledPane, "description", certRequest.getDescription());
            RequestDataVisualGenerator.generateKeyValue(edit, titledPane, "title", certRequest.getTitle());
            RequestDataVisualGenerator.generateKeyValue(edit, titledPane, "name", certRequest.getGivenName());
            RequestDataVisualGenerator.generateKeyValue(edit, titledPane, "surname", certRequest.getSurname());
            RequestDataVisualGenerator.generateKeyValue(edit, titledPane, "email", certRequest.getMail());
            RequestDataVisualGenerator.generateKeyValue(edit, titledPane, "sealCommonName", certRequest.getSealName());
        }

        //psd2Attributes
        PSD2Params psd2 = certRequest.getPsd2();
        // PSD2 rows are built only for QSEALC_PSD2, and only when PSD2 parameters were supplied;
        // other seal types stop after sealAttributes.
        if(profile == CertificateType.QSEALC_PSD2 && psd2 != null){
            titledPane = RequestDataVisualGenerator.generateTitled(container, "psd2Attributes");
            RequestDataVisualGenerator.generateKeyValue(edit, titledPane, "idNCA", psd2.getIdNCA());
            RequestDataVisualGenerator.generateKeyValue(edit, titledPane, "nameNCA", psd2.getNameNCA());
            RequestDataVisualGenerator.generateKeyValue(edit, titledPane, "authNumberShort", psd2.getAuthNumber());
            RequestDataVisualGenerator.generateKeyValue(edit, titledPane, "country-code", psd2.getCountryCode());
            RequestDataVisualGenerator.generateKeyValues(edit, titledPane, "roles", psd2.getRoles());
        }

        //contact
        titledPane = RequestDataVisualGenerator.generateTitled(container, "contact");
        RequestDataVisualGenerator.generateKeyValue(edit, titledPane, "name", certRequest.getGivenName());
        RequestDataVisualGenerator.generateKeyValue(edit, titledPane, "phone", certRequest.getPhone());
        RequestDataVisualGenerator.generateKeyValue(edit, titledPane, "email", certRequest.getMail());
    }
}
