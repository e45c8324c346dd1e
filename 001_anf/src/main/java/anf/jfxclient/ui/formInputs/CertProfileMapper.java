/*
 * Converts between certificate profiles and the JSON form used to edit them. generateJsonNode
 * builds a template whose sections depend on the profile type; mapJsonNodeToCertProfile reads the
 * filled template back through the same profile checks into a CSRProfileRegistryRequest, builds
 * the CertProfile and then attaches contact data. getFormattedValue turns any field that is absent
 * or still equal to its name into an empty string, which is what ties the two directions together.
 * generateProfile builds a complete profile with empty or fixed values without any form.
 */
package anf.jfxclient.ui.formInputs;

import anf.jfxclient.api.CertProfileEnum;
import anf.jfxclient.resourceBundle.UEMemberStatesLoader;

import com.renmetia.cert.profile.CertProfile;
import com.renmetia.cert.profile.ContactInfo;
import com.renmetia.cert.profile.attributes.CertAttributes;
import com.renmetia.cert.profile.attributes.EVAttributes;
import com.renmetia.cert.profile.attributes.PSD2Attributes;
import com.renmetia.cert.profile.attributes.SealAttributes;
import com.renmetia.cert.profile.attributes.SedeAttributes;
import com.renmetia.cert.profile.attributes.impl.CertAttributesImpl;
import com.renmetia.cert.profile.attributes.impl.EVAttributesImpl;
import com.renmetia.cert.profile.attributes.impl.PSD2AttributesImpl;
import com.renmetia.cert.profile.attributes.impl.SealAttributesImpl;
import com.renmetia.cert.profile.attributes.impl.SedeAttributesImpl;
import com.renmetia.cert.profile.impl.ContactInfoImpl;
import com.renmetia.cert.registry.client.request.CSRProfileRegistryRequest;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class CertProfileMapper {

    /**
     * Every attribute group gets a value, empty strings or fixed words, so the request is complete
     * whatever the profile; contact data and the common name are set on the built profile rather
     * than on the request.
     */
    public static CertProfile generateProfile(String selectedProfile) {

        CSRProfileRegistryRequest profileRegistryRequest = new CSRProfileRegistryRequest(selectedProfile);

        // The 2048 matches the value mapCertAttributes passes.
        CertAttributes certAttrs = new CertAttributesImpl("", "", "", "", "", 2048);
        certAttrs.setDepartment("");
        profileRegistryRequest.setCertAttributes(certAttrs);

        profileRegistryRequest.setProfile(selectedProfile);
        String[] emptyListLevel0 = {""};
        // This single-entry array is wrapped by Arrays.asList into the PSD2 list, separate from
        // the domains array.
        String[] emptyListLevel1 = {""};
        profileRegistryRequest.setDomains(emptyListLevel0);

        EVAttributes evAttributes = new EVAttributesImpl("", "", "", "");
        profileRegistryRequest.setEvAttributes(evAttributes);

        profileRegistryRequest.setPolicy("policy");

        // The PSD2, seal and sede groups get literal words such as "idNCA" rather than empty
        // strings.
        PSD2Attributes psd2Attributes = new PSD2AttributesImpl("idNCA", "nameNCA", "authNumber", "countryCode", Arrays.asList(emptyListLevel1));
        profileRegistryRequest.setPsd2Attributes(psd2Attributes);

        profileRegistryRequest.setRequester("");

        SealAttributes sealAttributes = new SealAttributesImpl("description", "title", "sealName", "sealSurname", "sealEmail", "sealCommonName");
        profileRegistryRequest.setSealAttributes(sealAttributes);

        profileRegistryRequest.setTest(false);

        SedeAttributes sedeAttributes = new SedeAttributesImpl("descriptiveName", "sedeName", "sedeSurname");
        sedeAttributes.setEmail("");
        profileRegistryRequest.setSedeAttributes(sedeAttributes);

        CertProfile certProfile = profileRegistryRequest.buildCertProfile();

        ContactInfo contactInfo = new ContactInfoImpl();
        contactInfo.setEmail("");
        contactInfo.setName("");
        contactInfo.setPhone("");
        contactInfo.setPrefix("");
        certProfile.setContact(contactInfo);
        certProfile.getCertAttributes().setCommonName("");

        return certProfile;
    }

    /**
     * The form of a profile: one field per value mapJsonNodeToCertProfile reads, each holding its own
     * name until the user fills it in (FormGenerator sets businessCategory whenever country or serialNumber change).
     */
    public static JsonNode generateJsonNode(String profile) {
        ObjectNode parentNode = JsonNodeFactory.instance.objectNode();
        // Profile names are compared case-insensitively with the enum's toString. SSL_DV gets no
        // certAttributes section; SSL_EV adds the three jurisdiction fields to the same section.
        if (!profile.equalsIgnoreCase(CertProfileEnum.SSL_DV.toString())) {
            ObjectNode certAttributes = putFieldNames(parentNode.putObject("certAttributes"), "organization", "serialNumber",
                    "country", "state", "city", "commonName", "department", "businessCategory");
            if (profile.equalsIgnoreCase(CertProfileEnum.SSL_EV.toString())) {
                putFieldNames(certAttributes, "jurisdictionCountryName", "jurisdictionStateOrProvinceName",
                        "jurisdictionLocalityName");
            }
        }
        // QSEALC gets seal fields and no domains; every other profile gets a domains array holding
        // only "listLevel0", which mapMultivaluedField reads as no domains. For SSL_DV the result
        // is just {"domains":["listLevel0"],"contact":{...}}.
        if (profile.equalsIgnoreCase(CertProfileEnum.QSEALC.toString())) {
            putFieldNames(parentNode.putObject("sealAttributes"), "description", "title", "sealName", "sealSurname",
                    "sealEmail", "sealCommonName");
        } else {
            parentNode.putArray("domains").add("listLevel0");
        }
        putFieldNames(parentNode.putObject("contact"), "name", "email", "phone_prefix", "phone");
        return parentNode;
    }

    /**
     * put overwrites a field that already exists; the node is returned so calls can be nested.
     */
    private static ObjectNode putFieldNames(ObjectNode objectNode, String... fieldNames) {
        for (String fieldName : fieldNames) {
            objectNode.put(fieldName, fieldName);
        }
        return objectNode;
    }

    public static CertProfile mapJsonNodeToCertProfile(JsonNode certProfileJsonNode, String profile) {
        // The input must be an object node; sections are located with findValue, which searches at
        // any depth and takes the first match.
        ObjectNode parentNode = (ObjectNode) certProfileJsonNode;
        CSRProfileRegistryRequest profileRegistryRequest = new CSRProfileRegistryRequest(profile);

        // These checks mirror generateJsonNode, so each mapper reads only sections the template
        // for that profile contains; EV values also come from the certAttributes section.
        if (!profile.equalsIgnoreCase(CertProfileEnum.SSL_DV.toString())) {
            mapCertAttributes(profileRegistryRequest, parentNode);
        }

        if (profile.equalsIgnoreCase(CertProfileEnum.SSL_EV.toString())) {
            mapEvAttributes(profileRegistryRequest, parentNode);
        }

        if (profile.equalsIgnoreCase(CertProfileEnum.QSEALC.toString())) {
            mapSealAttributes(profileRegistryRequest, parentNode);
        }

        if (!profile.equalsIgnoreCase(CertProfileEnum.QSEALC.toString())) {
            profileRegistryRequest.setDomains(mapMultivaluedField(parentNode, "domains"));
        }

        // policyOid is not part of the template, so the policy is empty unless the caller added
        // that field.
        String policy = getFormattedValue(parentNode, "policyOid");
        profileRegistryRequest.setPolicy(policy);
        profileRegistryRequest.setTest(false);
        CertProfile certProfile = profileRegistryRequest.buildCertProfile();
        // Contact data goes on the built profile, so this must follow buildCertProfile.
        mapContactAttributes(certProfile, parentNode);

        return certProfile;
    }

    private static String[] mapMultivaluedField(ObjectNode parentNode, String fieldName) {

        // The field must exist and be an array. Text elements are copied in order, e.g.
        // ["a.com","b.com"] becomes {"a.com","b.com"}; non-text elements become null.
        ArrayNode arrayNode = (ArrayNode) parentNode.findValue(fieldName);
        Iterator<JsonNode> elements = arrayNode.elements();
        List<String> elementsList = new LinkedList<>();
        elements.forEachRemaining(x -> {
            elementsList.add(x.textValue());
        });

        // The array is sized to the node, so toArray fills it instead of allocating a new one.
        String[] array = new String[arrayNode.size()];
        array = elementsList.toArray(array);

        // An empty list or a placeholder first entry means no values were given
        if (elementsList.isEmpty() || elementsList.get(0).equalsIgnoreCase("listLevel0") || elementsList.get(0).equalsIgnoreCase("listLevel1")) {
            array = null;
        }

        return array;

    }

    private static void mapCertAttributes(CSRProfileRegistryRequest profileRegistryRequest, ObjectNode parentNode) {

        ObjectNode objectNode = (ObjectNode) parentNode.findValue("certAttributes");
        String serialNumber = getFormattedValue(objectNode, "serialNumber");
        String organization = getFormattedValue(objectNode, "organization");
        String city = getFormattedValue(objectNode, "city");
        String state = getFormattedValue(objectNode, "state");
        String countryName = getFormattedValue(objectNode, "country");
        // The country field holds a display name and is swapped for its key through
        // UEMemberStatesLoader, which yields null for a name not in the loaded states list.
        String country = UEMemberStatesLoader.getCountryKey(countryName);
        String commonName = getFormattedValue(objectNode, "commonName");
        String department = getFormattedValue(objectNode, "department");
        // commonName and department are not constructor arguments and are set afterwards.
        CertAttributes certAttrs = new CertAttributesImpl(serialNumber, organization, city, state, country, 2048);
        certAttrs.setCommonName(commonName);
        certAttrs.setDepartment(department);
        profileRegistryRequest.setCertAttributes(certAttrs);
    }

    /**
     * All four EV values, businessCategory included, are read from certAttributes, where
     * generateJsonNode places them for SSL_EV.
     */
    private static void mapEvAttributes(CSRProfileRegistryRequest profileRegistryRequest, ObjectNode parentNode) {

        ObjectNode objectNode = (ObjectNode) parentNode.findValue("certAttributes");
        String businessCategory = getFormattedValue(objectNode, "businessCategory");
        String jurisdictionLocalityName = getFormattedValue(objectNode, "jurisdictionLocalityName");
        String jurisdictionStateOrProvinceName = getFormattedValue(objectNode, "jurisdictionStateOrProvinceName");
        String jurisdictionCountryName = getFormattedValue(objectNode, "jurisdictionCountryName");

        EVAttributes evAttributes = new EVAttributesImpl(businessCategory, jurisdictionLocalityName, jurisdictionStateOrProvinceName, jurisdictionCountryName);
        profileRegistryRequest.setEvAttributes(evAttributes);
    }

    private static void mapPSD2Attributes(CSRProfileRegistryRequest profileRegistryRequest, ObjectNode parentNode) {
        // PSD2 values are read from certAttributes, and the roles from a "roles" array found
        // anywhere in the tree.
        ObjectNode objectNode = (ObjectNode) parentNode.findValue("certAttributes");
        String idNCA = getFormattedValue(objectNode, "idNCA");
        String nameNCA = getFormattedValue(objectNode, "nameNCA");
        String authNumber = getFormattedValue(objectNode, "authNumber");
        String countryCode = getFormattedValue(objectNode, "countryCode");

        PSD2Attributes psd2Attributes = new PSD2AttributesImpl(idNCA, nameNCA, authNumber, countryCode, Arrays.asList(mapMultivaluedField(parentNode, "roles")));
        profileRegistryRequest.setPsd2Attributes(psd2Attributes);
    }

    private static void mapSealAttributes(CSRProfileRegistryRequest profileRegistryRequest, ObjectNode parentNode) {

        ObjectNode objectNode = (ObjectNode) parentNode.findValue("sealAttributes");
        String description = getFormattedValue(objectNode, "description");
        String title = getFormattedValue(objectNode, "title");
        String name = getFormattedValue(objectNode, "sealName");
        String surname = getFormattedValue(objectNode, "sealSurname");
        String email = getFormattedValue(objectNode, "sealEmail");
        String commonName = getFormattedValue(objectNode, "sealCommonName");

        SealAttributes sealAttributes = new SealAttributesImpl(description, title, name, surname, email, commonName);
        profileRegistryRequest.setSealAttributes(sealAttributes);

    }

    private static void mapSedeAttributes(CSRProfileRegistryRequest profileRegistryRequest, ObjectNode parentNode) {

        // Sede values are read from certAttributes; the email is not a constructor argument and is
        // set separately.
        ObjectNode objectNode = (ObjectNode) parentNode.findValue("certAttributes");
        String descriptiveName = getFormattedValue(objectNode, "descriptiveName");
        String name = getFormattedValue(objectNode, "sedeName");
        String surname = getFormattedValue(objectNode, "sedeSurname");
        String email = getFormattedValue(objectNode, "sedeEmail");

        SedeAttributes sedeAttributes = new SedeAttributesImpl(descriptiveName, name, surname);
        sedeAttributes.setEmail(email);
        profileRegistryRequest.setSedeAttributes(sedeAttributes);
    }

    private static void mapContactAttributes(CertProfile certProfile, ObjectNode parentNode) {

        // The contact section holds name, email, phone_prefix and phone; phone_prefix becomes the
        // contact's prefix.
        ObjectNode objectNode = (ObjectNode) parentNode.findValue("contact");
        String email = getFormattedValue(objectNode, "email");
        String name = getFormattedValue(objectNode, "name");
        String phone = getFormattedValue(objectNode, "phone");
        String phone_prefix = getFormattedValue(objectNode, "phone_prefix");

        ContactInfo contactInfo = new ContactInfoImpl();
        contactInfo.setEmail(email);
        contactInfo.setName(name);
        contactInfo.setPhone(phone);
        contactInfo.setPrefix(phone_prefix);
        certProfile.setContact(contactInfo);
    }

    /**
     * Returns "" when the field is missing or still equals its own name ignoring case, e.g.
     * {"city":"city"} gives "" and {"city":"Madrid"} gives "Madrid"; a typed value such as "City"
     * is cleared too. asText also renders non-text nodes, so a number 5 becomes "5".
     */
    private static String getFormattedValue(ObjectNode parentNode, String fieldName) {
        JsonNode objectNode = parentNode.get(fieldName);
        String value = "";

        if (objectNode != null) {
            value = objectNode.asText();
            value = value.equalsIgnoreCase(fieldName) ? "" : value;
        }

        return value;
    }
}
