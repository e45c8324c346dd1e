/*
 * Parses a raw request JSON string and builds a new tree shaped
 * {"request":{"certAttributes":{},"ownerData":{},"contact":{}}}. Each known field of the parsed
 * input is passed to JsonNodeUtils.cutAndPasteValue with one of the three sections as the target.
 * Several keys are passed under both a hyphenated and a camelCase spelling, and the camelCase call
 * adds the hyphenated name as a fourth argument.
 */
package old.requestJson;

import anf.jfxclient.log4j.Log4jFacade;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.charset.Charset;

public class RequestJsonFormatterSignImpl implements RequestJsonFormatter {

    protected RequestJsonFormatter requestJsonFormatter;

    public RequestJsonFormatterSignImpl(RequestJsonFormatter requestJsonFormatter) {
        this.requestJsonFormatter = requestJsonFormatter;
    }

    @Override
    public JsonNode format(String requestJson) {
        // This replaces text across the whole string, so every DataCertRequest becomes request,
        // whether it appears in a key or a value. A null argument throws NullPointerException
        // here, before the try block.
        requestJson = requestJson.replace("DataCertRequest","request");
        ObjectMapper mapper = new ObjectMapper();
        JsonNode jsonNode = null;
        try {
            // Encodes explicitly as UTF-8, so the bytes Jackson reads do not depend on the
            // platform default charset.
            jsonNode = mapper.readTree(requestJson.getBytes(Charset.forName("UTF-8")));
            ObjectNode formatJson = mapper.createObjectNode();
            ObjectNode requestData = mapper.createObjectNode();
            // The sections are attached before they are filled, so whatever is later set into
            // requestData or its children already appears under formatJson.
            formatJson.set("request", requestData);

            JsonNode certAttributes = mapper.createObjectNode();
            JsonNode ownerData = mapper.createObjectNode();
            JsonNode contact = mapper.createObjectNode();
            requestData.set( "certAttributes",certAttributes);
            requestData.set("ownerData", ownerData);
            requestData.set("contact",contact);
            // One call is made per key, in a fixed order. Where a key has two spellings, the
            // hyphenated one is handled before the camelCase alternative.
            JsonNodeUtils.cutAndPasteValue(jsonNode,certAttributes,"org-name");
            JsonNodeUtils.cutAndPasteValue(jsonNode,certAttributes,"orgName","org-name");
            JsonNodeUtils.cutAndPasteValue(jsonNode,certAttributes,"org-nif");
            JsonNodeUtils.cutAndPasteValue(jsonNode,certAttributes,"orgNif","org-nif");
            JsonNodeUtils.cutAndPasteValue(jsonNode,certAttributes,"description","description-rl");
            JsonNodeUtils.cutAndPasteValue(jsonNode,contact,"phone");
            JsonNodeUtils.cutAndPasteValue(jsonNode,contact, "email");
            JsonNodeUtils.cutAndPasteValue(jsonNode,contact, "mail","email");
            JsonNodeUtils.cutAndPasteValue(jsonNode,ownerData,"given-name");
            JsonNodeUtils.cutAndPasteValue(jsonNode,ownerData,"givenName","given-name");
            JsonNodeUtils.cutAndPasteValue(jsonNode,ownerData,"surname");
            JsonNodeUtils.cutAndPasteValue(jsonNode,ownerData,"nif");
            JsonNodeUtils.cutAndPasteValue(jsonNode,ownerData,"title","title-rl");
            JsonNodeUtils.cutAndPasteValue(jsonNode,ownerData,"locality");
            JsonNodeUtils.cutAndPasteValue(jsonNode,ownerData,"state");
            JsonNodeUtils.cutAndPasteValue(jsonNode,ownerData,"country-code");
            JsonNodeUtils.cutAndPasteValue(jsonNode,ownerData,"countryCode","country-code");
            return formatJson;

        }catch (IOException e) {
            // A parse failure is only logged, and the method then returns null, so callers must
            // check the result.
            Log4jFacade.logException(RequestJsonFormatterSignImpl.class, e.getMessage(), e);
        }
        return null;
    }
}
