/*
 * When request/certAttributes/country is present, passes certAttributes and the key country to
 * JsonNodeUtils.orderFieldNode. It then writes the result back into request under certAttributes
 * using overrideDataToObjectNode.
 */
package old.requestJson;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class RequestJsonPostProcessorCountryFirstImpl implements RequestJsonPostProcessor
{
    @Override
    public JsonNode format(JsonNode jsonNode)
    {
        JsonNode request = jsonNode.at("/request");
        JsonNode countryNode = jsonNode.at("/request/certAttributes/country");
        // Without a country value the input is returned unchanged. Otherwise the same input
        // instance is returned after it has been modified.
        if (!JsonNodeUtils.existNode(countryNode)) {
            return jsonNode;
        }

        ObjectNode organisationData = (ObjectNode) jsonNode.at("/request/certAttributes");
        ObjectMapper mapper = new ObjectMapper();
        JsonNodeUtils.overrideDataToObjectNode(JsonNodeUtils.orderFieldNode(mapper,organisationData,"country"),request,"certAttributes");
       return jsonNode;
    }
}
