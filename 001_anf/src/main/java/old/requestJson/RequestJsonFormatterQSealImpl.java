/*
 * Decorator that runs the wrapped formatter, then strips locality, state and country-code from
 * request.ownerData when that object is present.
 */
package old.requestJson;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class RequestJsonFormatterQSealImpl implements RequestJsonFormatter {

    protected RequestJsonFormatter requestJsonFormatter;

    public RequestJsonFormatterQSealImpl(RequestJsonFormatter requestJsonFormatter) {
        this.requestJsonFormatter = requestJsonFormatter;
    }

    @Override
    public JsonNode format(String json) {
        JsonNode jsonNode = requestJsonFormatter.format(json);

        // Eliminar los campos:
        //-Locality
        //-State
        //-CountryCode
        JsonNode ownerDataNode = jsonNode.at("/request/ownerData");

        // Skips the removals when ownerData is absent or null; removing a key that is not there
        // has no effect.
        if (JsonNodeUtils.existNode(ownerDataNode)) {
            ((ObjectNode) ownerDataNode).remove("locality");
            ((ObjectNode) ownerDataNode).remove("state");
            ((ObjectNode) ownerDataNode).remove("country-code");
        }

        return jsonNode;
    }
}
