package old.requestJson;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Works on an already parsed tree, unlike RequestJsonFormatter, which takes a string.
 */
public interface RequestJsonPostProcessor {

    /**
     * Post-processes the request json
     *
     * @param jsonNode json data
     * @return formatted json
     */
    public JsonNode format(JsonNode jsonNode);
}
