/*
 * Turns a request JSON string into a reshaped Jackson tree.
 */
package old.requestJson;

import com.fasterxml.jackson.databind.JsonNode;

public interface RequestJsonFormatter {
    public JsonNode format(String json);
}
