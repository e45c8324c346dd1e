/*
 * Decorator that takes the tree produced by the wrapped formatter and trims it in place. It
 * removes the whole certAttributes section from request and the title-rl key from ownerData, then
 * returns the same tree.
 */
package old.requestJson;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class RequestJsonFormatterSignPFImpl implements RequestJsonFormatter
{
    protected RequestJsonFormatter requestJsonFormatter;

    public RequestJsonFormatterSignPFImpl(RequestJsonFormatter requestJsonFormatter)
    {
        this.requestJsonFormatter = requestJsonFormatter;
    }

    @Override
    public JsonNode format(String requestJson)
    {
        JsonNode jsonNode = requestJsonFormatter.format(requestJson);
        // For an absent path, Jackson's at returns a missing node rather than null, which is why
        // existNode is checked before anything is removed.
        ObjectNode request = (ObjectNode) jsonNode.at("/request");
        ObjectNode certAttributes = (ObjectNode) jsonNode.at("/request/certAttributes");
        if (JsonNodeUtils.existNode(request) && JsonNodeUtils.existNode(certAttributes)) {
            request.remove("certAttributes");
        }
        JsonNode ownerDataNode = jsonNode.at("/request/ownerData");
        if (JsonNodeUtils.existNode(ownerDataNode)) {
            ((ObjectNode) ownerDataNode).remove("title-rl");
        }
        return jsonNode;
    }
}
