/*
 * Decorator that runs the wrapped formatter, then removes the whole certAttributes object from the
 * request.
 */
package old.requestJson;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class RequestJsonFormatterSSL_DVImpl implements RequestJsonFormatter {

    protected RequestJsonFormatter requestJsonFormatter;

    public RequestJsonFormatterSSL_DVImpl(RequestJsonFormatter requestJsonFormatter) {
        this.requestJsonFormatter = requestJsonFormatter;
    }

    @Override
    public JsonNode format(String json) {
        JsonNode formatJson = requestJsonFormatter.format(json);

        // Assumes the wrapped result has a request object, since the cast fails otherwise;
        // removing an absent certAttributes has no effect.
        ObjectNode requestData = (ObjectNode) formatJson.at("/request");
        // Eliminar toda la parte certAttributes
        requestData.remove("certAttributes");

        return formatJson;
    }
}
