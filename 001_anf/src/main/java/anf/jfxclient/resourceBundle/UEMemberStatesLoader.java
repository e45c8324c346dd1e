/*
 * Loads the member states, their provinces and their localities from JSON resources on the
 * classpath and turns each entry's text into a display string. getStatesList reads the states once
 * into two static collections, an ordered display list and a map from display text to state key,
 * and getCityList, getCountryName and getCountryKey read that map. A "Select..." entry is replaced
 * by the localized select label from the application bundle; every other text is reinterpreted as
 * UTF-8.
 */
package anf.jfxclient.resourceBundle;

import anf.jfxclient.log4j.Log4jFacade;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class UEMemberStatesLoader {

    /**
     * Maps each state's display text to its key; filled only by getStatesList.
     */
    private static HashMap<String, String> stateList = new HashMap<>();
    private static List<String> states = new LinkedList<>();

    public static List<String> getStatesList() {
        // The file is parsed only on the first call; later calls just refresh element 0 with the
        // current language's select label, which assumes the first JSON entry is the placeholder.
        if (states.isEmpty()) {
            ObjectMapper objectMapper = new ObjectMapper();
            try {
                InputStream inputStream = UEMemberStatesLoader.class.getResourceAsStream("/UEMemberStatesData/UEMemberStatesLList.json");
                // The reader decodes with the platform default charset, and getUTF8String then
                // reinterprets each text.
                BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
                JsonNode jsonNode = objectMapper.readTree(in);
                inputStream.close();

                ArrayNode arrayNode = (ArrayNode) jsonNode.get("states");
                arrayNode.forEach(x -> {
                    ObjectNode objectNode = (ObjectNode) x;
                    String value = objectNode.get("text").textValue();
                    if (value.equalsIgnoreCase("Select...")) {
                        value = ResourceBundleManager.getApplicationBundle().getString("select");
                    } else {
                        value = getUTF8String(value);
                    }
                    states.add(value);
                    stateList.put(value, getUTF8String(objectNode.get("key").textValue()));
                });
            } catch (IOException e) {
                Log4jFacade.logException(UEMemberStatesLoader.class, e.getMessage(), e);
            }
        } else {
            states.set(0, ResourceBundleManager.getApplicationBundle().getString("select"));
        }
        return states;
    }

    public static List<String> getProvincesList(String country) {
        List<String> provinces = new LinkedList<>();
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            InputStream inputStream = UEMemberStatesLoader.class.getResourceAsStream(
                    "/UEMemberStatesData/" + country + ".json");
            JsonNode jsonNode = objectMapper.readTree(inputStream);
            inputStream.close();

            ArrayNode arrayNode = (ArrayNode) jsonNode.get("provinces");
            fillListWithFormattedCode(provinces, arrayNode);
        } catch (IOException e) {
            Log4jFacade.logException(UEMemberStatesLoader.class, e.getMessage(), e);
        }
        return provinces;
    }

    public static List<String> getCityList(String country, String province) {
        List<String> cityList = new LinkedList<>();
        ObjectMapper objectMapper = new ObjectMapper();
        // country is a display name and is turned into its key through stateList, whereas
        // getProvincesList puts its argument straight into the path.
        String countryKey = stateList.get(country);
        try {
            InputStream inputStream = UEMemberStatesLoader.class.getResourceAsStream("/UEMemberStatesData/" + countryKey + "/" + province + ".json");
            JsonNode jsonNode = objectMapper.readTree(inputStream);
            inputStream.close();

            ArrayNode arrayNode = (ArrayNode) jsonNode.get("localities");
            fillListWithFormattedCode(cityList, arrayNode);
        } catch (IOException e) {
            Log4jFacade.logException(UEMemberStatesLoader.class, e.getMessage(), e);
        }
        return cityList;
    }

    /**
     * Reverses text whose UTF-8 bytes were decoded as ISO-8859-1: for example "Ã©" encodes to
     * bytes C3 A9, which decode as UTF-8 to "é". Characters outside ISO-8859-1 are encoded as '?'
     * and do not survive.
     */
    private static String getUTF8String(String rawString) {
        ByteBuffer buffer = StandardCharsets.ISO_8859_1.encode(rawString);
        String utf8EncodedString = StandardCharsets.UTF_8.decode(buffer).toString();
        return utf8EncodedString;
    }

    private static void fillListWithFormattedCode(List<String> list, ArrayNode arrayNode) {

        arrayNode.forEach(x -> {
            ObjectNode objectNode = (ObjectNode) x;
            String value = objectNode.get("text").textValue();
            if (value.equalsIgnoreCase("Select...")) {
                value = ResourceBundleManager.getApplicationBundle().getString("select");
            } else {
                value = getUTF8String(value);
            }
            list.add(value);
        });
    }

    /**
     * Reverse lookup over the whole map: returns "" when no state has this key, and if several do,
     * the one visited last in HashMap order.
     */
    public static String getCountryName(String countryKey) {
        AtomicReference<String> country = new AtomicReference<>("");
        stateList.forEach((key, value) -> {
            if (value.equals(countryKey)) {
                country.set(key);
            }
        });
        return country.get();
    }
    
    /**
     * Returns null for a name not loaded by getStatesList.
     */
    public static String getCountryKey(String countryName) {
        return stateList.get(countryName);
    }
}
