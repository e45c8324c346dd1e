package old.requestJson;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.charset.Charset;

public class JsonNodeUtils {

    public static boolean existNode(JsonNode jsonNode) {
        return jsonNode != null && !jsonNode.isMissingNode() && !jsonNode.isNull();
    }

    public static JsonNode orderFieldNode(ObjectMapper mapper, ObjectNode oldJsonNode, String... orderedNames) {
        if (existNode(oldJsonNode)) {
            ObjectNode newJsonNode = mapper.createObjectNode();

            for (String orderedName : orderedNames) {
                if (oldJsonNode.get(orderedName) != null) {
                    newJsonNode.set(orderedName, oldJsonNode.get(orderedName));
                    oldJsonNode.remove(orderedName);
                }
            }

            newJsonNode.setAll(oldJsonNode);

            return newJsonNode;
        }
        return null;
    }

    /**
     * Adds fromJsonNode to toJsonNode: arrays and values under fieldName, objects by appending all their fields.
     */
    public static void addDataToObjectNode(JsonNode fromJsonNode, ObjectNode toJsonNode, String fieldName) {
        if (existNode(fromJsonNode) && existNode(toJsonNode)) {
            if (fromJsonNode.isArray()) {
                toJsonNode.putArray(fieldName).addAll((ArrayNode) fromJsonNode);
            } else if (fromJsonNode.isValueNode()) {
                toJsonNode.set(fieldName, fromJsonNode);
            } else {
                toJsonNode.setAll((ObjectNode) fromJsonNode);
            }
        }
    }

    /**
     * Sets fromJsonNode as the field fieldName of toJsonNode.
     */
    public static void overrideDataToObjectNode(JsonNode fromJsonNode, JsonNode toJsonNode, String fieldName) {
        if (existNode(fromJsonNode) && existNode(toJsonNode)) {
            ((ObjectNode) toJsonNode).set(fieldName, fromJsonNode);
        }
    }

    public static void cutAndPasteValue(JsonNode fromJsonNode, JsonNode toJsonNode, String fieldName) {
        if (existNode(fromJsonNode) && existNode(toJsonNode)) {
            ((ObjectNode) toJsonNode).set(fieldName, fromJsonNode.findValue(fieldName));
            ((ObjectNode) fromJsonNode).remove(fieldName);
        }
    }

    public static void cutAndPasteValue(JsonNode fromJsonNode, JsonNode toJsonNode, String fieldName, String newFieldName) {
        if (existNode(fromJsonNode) && existNode(toJsonNode)) {
            JsonNode value = fromJsonNode.findValue(fieldName);
            if (value != null) {
                ((ObjectNode) toJsonNode).set(newFieldName, value);
            }
            ((ObjectNode) fromJsonNode).remove(fieldName);
        }
    }

    public static void cutAndPasteValueOk(JsonNode fromJsonNode, JsonNode toJsonNode, String fieldName, String newFieldName) {
        if (existNode(fromJsonNode)) {
            cutAndPasteValue(toJsonNode, toJsonNode, fieldName, newFieldName);
        }
    }

    public static JsonNode string2Json(String jsonString) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        return mapper.readTree(jsonString.getBytes(Charset.forName("UTF-8")));
    }

}
