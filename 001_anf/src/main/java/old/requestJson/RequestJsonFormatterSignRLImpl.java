/*
 * Decorator that takes the wrapped formatter's tree, removes the locality, state and country-code
 * keys from request/ownerData in place, and returns the same tree.
 */
package old.requestJson;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class RequestJsonFormatterSignRLImpl implements RequestJsonFormatter
{
    protected RequestJsonFormatter requestJsonFormatter;

    public RequestJsonFormatterSignRLImpl(RequestJsonFormatter requestJsonFormatter)
    {
        this.requestJsonFormatter = requestJsonFormatter;
    }

    @Override
    public JsonNode format(String requestJson)
    {
        JsonNode jsonNode = requestJsonFormatter.format(requestJson);
        JsonNode ownerDataJson = jsonNode.at("/request/ownerData");
        // isObject is tested first, so the cast happens only on a real object node. An absent path
        // yields a missing node, which is left untouched.
        if (ownerDataJson.isObject() && JsonNodeUtils.existNode((ObjectNode) ownerDataJson)) {
            ObjectNode ownerDataNode = (ObjectNode) ownerDataJson;
            ownerDataNode.remove("locality");
            ownerDataNode.remove("state");
            ownerDataNode.remove("country-code");

        }
        return jsonNode;
    }
}
