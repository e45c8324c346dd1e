/*
 * Decorator that returns the wrapped formatter's result unchanged and adds no reshaping of its
 * own.
 */
package old.requestJson;

import com.fasterxml.jackson.databind.JsonNode;

public class RequestJsonFormatterDefaultImpl implements RequestJsonFormatter {

    /**
     * The formatter whose output is returned; it must be non-null when format is called.
     */
    protected RequestJsonFormatter requestJsonFormatter;

    public RequestJsonFormatterDefaultImpl(RequestJsonFormatter requestJsonFormatter) {
        this.requestJsonFormatter = requestJsonFormatter;
    }

    @Override
    public JsonNode format(String json) {
        JsonNode formatJson = requestJsonFormatter.format(json);

        return formatJson;
    }
}
