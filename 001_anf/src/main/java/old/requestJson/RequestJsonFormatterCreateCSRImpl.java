/*
 * Decorator that runs the wrapped formatter, then copies name, surname and email values (plus
 * commonName for seals) found in the tree into the request's sealAttributes and sedeAttributes
 * objects under prefixed keys such as sealName and sedeEmail.
 */
package old.requestJson;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class RequestJsonFormatterCreateCSRImpl implements RequestJsonFormatter {

    protected RequestJsonFormatter requestJsonFormatter;

    public RequestJsonFormatterCreateCSRImpl(RequestJsonFormatter requestJsonFormatter) {
        this.requestJsonFormatter = requestJsonFormatter;
    }

    @Override
    public JsonNode format(String json) {
        JsonNode jsonNode = requestJsonFormatter.format(json);
        // at() returns a MissingNode when sealAttributes is absent, and the helper then does
        // nothing.
        JsonNode sealAttributeData = jsonNode.at("/request/sealAttributes");
        JsonNodeUtils.cutAndPasteValueOk(jsonNode, sealAttributeData, "name", "sealName");
        JsonNodeUtils.cutAndPasteValueOk(jsonNode, sealAttributeData, "surname", "sealSurname");
        JsonNodeUtils.cutAndPasteValueOk(jsonNode, sealAttributeData, "email", "sealEmail");
        JsonNodeUtils.cutAndPasteValueOk(jsonNode, sealAttributeData, "commonName", "sealCommonName");

        JsonNode sedeAttributes = jsonNode.at("/request/sedeAttributes");
        JsonNodeUtils.cutAndPasteValueOk(jsonNode, sedeAttributes, "name", "sedeName");
        JsonNodeUtils.cutAndPasteValueOk(jsonNode, sedeAttributes, "surname", "sedeSurname");
        JsonNodeUtils.cutAndPasteValueOk(jsonNode, sedeAttributes, "email", "sedeEmail");

        // sealCommonName is written only when sealAttributes exists, and it replaces whatever the
        // copy above put there.
        if (!sealAttributeData.isMissingNode()) {
            ((ObjectNode) sealAttributeData).put("sealCommonName", "sealCommonName");
        }
        return jsonNode;
    }
}
