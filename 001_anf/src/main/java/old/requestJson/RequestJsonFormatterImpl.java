/*
 * Base formatter that parses request JSON and reshapes the request object. It reorders the
 * object's keys, folds evAttributes and psd2Attributes into certAttributes and reorders that,
 * joins the phone prefix and number, and merges the sede representative's name and surname into
 * one field. Parse failures are logged and return null, which wrapping decorators then receive.
 * The tree is changed in place and returned; the re-serialised string is only printed.
 */
package old.requestJson;

import anf.jfxclient.log4j.Log4jFacade;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.charset.Charset;

public class RequestJsonFormatterImpl implements RequestJsonFormatter {

    @Override
    public JsonNode format(String json) {
        try {

            System.out.println("To map " + json);

            ObjectMapper mapper = new ObjectMapper();

            JsonNode jsonNode = null;

            jsonNode = mapper.readTree(json.getBytes(Charset.forName("UTF-8")));

            // Requires a request object at the top level; other shapes make this cast fail.
            ObjectNode requestData = (ObjectNode) jsonNode.at("/request");
            // The reordered copy replaces the request field, so requestData still refers to the
            // detached old node and is re-read below.
            JsonNodeUtils.overrideDataToObjectNode(JsonNodeUtils.orderFieldNode(mapper, requestData, "certAttributes", "sealAttributes", "sedeAttributes", "contact", "domains"), jsonNode, "request");
            JsonNode organisationData = jsonNode.at("/request/certAttributes");
            JsonNode evAttributeData = jsonNode.at("/request/evAttributes");
            JsonNode psd2Attributes = jsonNode.at("/request/psd2Attributes");
            // Re-read so that later removals act on the node now attached to the tree.
            requestData = (ObjectNode) jsonNode.at("/request");
            if (!organisationData.isMissingNode()) {
                //Los evAttributes se agregan a los Organiazation data en un campo "evAttributeData"
                JsonNodeUtils.addDataToObjectNode(evAttributeData, (ObjectNode) organisationData, "evAttributeData");
                ((ObjectNode) jsonNode.at("/request")).remove("evAttributes");

                // psd2Attributes is added under its own name if it is an array or value, or merged
                // field by field if it is an object, and is then removed from request.
                JsonNodeUtils.addDataToObjectNode(psd2Attributes, (ObjectNode) organisationData, "psd2Attributes");
                ((ObjectNode) jsonNode.at("/request")).remove("psd2Attributes");


                // certAttributes is rebuilt with the organisation fields in a fixed order and set
                // back into request, replacing the merged node.
                JsonNodeUtils.overrideDataToObjectNode(
                        JsonNodeUtils.orderFieldNode(mapper, (ObjectNode) organisationData,"organization", "serialNumber", "businessCategory", "authNumber",
                        "roles", "country", "state", "city", "jurisdictionCountryName", "jurisdictionStateOrProvinceName",
                        "jurisdictionLocalityName"),
                        requestData, "certAttributes");

            }
            // Cojo los campos de los contactos y reorganizo
            JsonNode phone_prefix = jsonNode.at("/request/contact/phone_prefix");
            JsonNode phone = jsonNode.at("/request/contact/phone");
            JsonNode contact = jsonNode.at("/request/contact");
            // Example: phone_prefix 34 and phone 555000 give phone "+34 555000", and the prefix
            // field is then dropped; all three nodes must be present.
            if (JsonNodeUtils.existNode(phone_prefix) &&
                    JsonNodeUtils.existNode(phone) && JsonNodeUtils.existNode(contact)) {
                ((ObjectNode) contact).put("phone", "+" + phone_prefix.textValue() + " " + phone.textValue());
                ((ObjectNode) contact).remove("phone_prefix");
            }

            // Drops contact only when it is an explicit JSON null; an absent contact is a
            // MissingNode and is left alone.
            if (contact.isNull()) {
                requestData.remove("contact");
            }

            // Cojo los campos de las sedes y reorganizo el representante
            JsonNode sedeAttributes = jsonNode.at("/request/sedeAttributes");
            JsonNode name = jsonNode.at("/request/sedeAttributes/name");
            JsonNode surname = jsonNode.at("/request/sedeAttributes/surname");
            // Example: name A and surname B give sedeRepresent "A B", replacing both fields.
            if (JsonNodeUtils.existNode(sedeAttributes) &&
                    JsonNodeUtils.existNode(name) && JsonNodeUtils.existNode(surname)) {
                ((ObjectNode) sedeAttributes).put("sedeRepresent", name.textValue() + " " + surname.textValue());
                ((ObjectNode) sedeAttributes).remove("name");
                ((ObjectNode) sedeAttributes).remove("surname");
            }


            // Serialisation is only for the console printout; a failure is logged and the tree is
            // still returned.
            try {
                json = mapper.writeValueAsString(jsonNode);
                System.out.println("Formatted JSON: " + json);
            } catch (JsonProcessingException e) {
                Log4jFacade.logException(RequestJsonFormatterImpl.class, e.getMessage(), e);
            }

            return jsonNode;
        } catch (IOException e) {
            Log4jFacade.logException(RequestJsonFormatterImpl.class, e.getMessage(), e);
            return null;
        }
    }

}
