/*
 * Builds a certificate request form from the JSON template of the chosen profile and keeps that
 * JSON in step with user input. A profile combo at the top rebuilds everything. appendNode and
 * processNode walk the JSON, making a titled section per top-level key, a label per second-level
 * key and an input per value, while formControls collects every input by name. Input callbacks run
 * onSelectField, which writes values back into jsonNode and links the country, state, city, serial
 * number and business category controls. fillDynamicData must run first, because it fills
 * certProfiles.
 */
package anf.jfxclient.ui.formInputs;

import anf.jfxclient.api.CertProfileEnum;
import anf.jfxclient.log4j.Log4jFacade;
import anf.jfxclient.models.CertRequestDataMapper;
import anf.jfxclient.resourceBundle.ResourceBundleManager;
import anf.jfxclient.resourceBundle.UEMemberStatesLoader;

import com.renmetia.cert.profile.CertProfile;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.VBox;

public class FormGenerator {

    /**
     * JSON values naming these fields become combo boxes filled from CertRequestDataMapper.
     */
    private final static List<String> listTypeParams = Arrays.asList("country", "state", "city", "businessCategory");

    private final static List<String> numericTypeParams = Arrays.asList("phone");

    /**
     * Values of these fields arrive as JSON text and are parsed into a tree before being stored.
     */
    private final static List<String> multiTypeParams = Arrays.asList("domains", "roles");

    private final static List<String> upperCaseTypeParams = Arrays.asList("serialNumber");


    private VBox categoriesList;

    private String profile = CertProfileEnum.SSL_DV.name();

    private JsonNode jsonNode;

    private CertProfile certProfile;

    private List<String> certProfiles;

    /**
     * Keyed by field name. It is cleared and refilled on each profile change, so no entries from
     * an old profile remain.
     */
    Map<String, ControlContainerObject> formControls = new HashMap<>();

    public FormGenerator(VBox categoriesList) {
        this.categoriesList = categoriesList;
    }

    public String getProfile() {
        return profile;
    }

    public JsonNode getJsonNode() {
        return jsonNode;
    }

    public CertProfile getCertProfile() {
        return certProfile;
    }

    public Map<String, ControlContainerObject> getFormControls() {
        return formControls;
    }


    public void setCertProfile(CertProfile certProfile) {
        this.certProfile = certProfile;
    }

    public void fillDynamicData() {
        // Lists every enum constant by name. onSelectProfile reuses this list when it rebuilds the
        // profile combo.
        certProfiles = Stream.of(CertProfileEnum.values()).map(CertProfileEnum::name).toList();
        TitledPane titledPane = FormDataVisualGenerator.generateTitled(categoriesList, "certProfile");
        FormDataVisualGenerator.generateCbx(titledPane, certProfiles, profile, (value) -> onSelectProfile((Map<String, String>) value), 0, "profileCombo", formControls);
        titledPane.setCollapsible(false);
        titledPane.setExpanded(true);

        HashMap<String, String> fieldMap = new HashMap<>();
        fieldMap.put("fieldValue", CertProfileEnum.values()[0].name());
        // Selecting the first enum constant clears the pane built above and rebuilds it with the
        // full form. The form therefore starts on that profile, whatever profile held before.
        onSelectProfile(fieldMap);
    }

    /**
     * The order of steps matters. The pane and formControls are cleared first, the profile combo
     * is recreated, and then the template's sections are added below it. Each call replaces
     * certProfile and jsonNode.
     */
    private void onSelectProfile(Map<String, String> field) {
        String fieldValue = field.get("fieldValue");
        CertProfileEnum certProfileEnum = CertProfileEnum.valueOf(fieldValue);
        profile = certProfileEnum.name();
        categoriesList.getChildren().clear();
        formControls.clear();
        TitledPane titledPane = FormDataVisualGenerator.generateTitled(categoriesList, "certProfile");
        FormDataVisualGenerator.generateCbx(titledPane, certProfiles, profile, (value) -> onSelectProfile((HashMap<String, String>) value), 1, "profileCombo", formControls);
        titledPane.setCollapsible(false);
        titledPane.setExpanded(true);

        certProfile = CertProfileMapper.generateProfile(profile);

        jsonNode = CertProfileMapper.generateJsonNode(profile);
        appendNode(jsonNode, 1, -1, categoriesList, profile);
        // Sections whose fields were all skipped or untranslated end up with an empty VBox and are
        // removed.
        List<Node> emptyNodes = new LinkedList<>();
        for (Node pane : categoriesList.getChildren()) {
            if (((VBox) ((TitledPane) pane).getContent()).getChildren().isEmpty()) {
                emptyNodes.add(pane);
            }
        }
        categoriesList.getChildren().removeAll(emptyNodes);

    }


    /**
     * Finds the JSON object that contains fieldName, stores the new value there, and then updates
     * dependent controls. The blocks below expect the related fields to be present in
     * formControls.
     */
    private void onSelectField(HashMap<String, String> field) {
        String fieldName = field.get("fieldName");
        String fieldValue = field.get("fieldValue");
        JsonNode node = jsonNode.findParent(fieldName);

        if (!node.isNull()) {
            if (multiTypeParams.stream().anyMatch(x -> x.equalsIgnoreCase(fieldName))) {
                try {
                    ((ObjectNode) node).remove(fieldName);
                    ObjectMapper mapper = new ObjectMapper();
                    JsonNode parsedJson = mapper.readTree(fieldValue);
                    ((ObjectNode) node).set(fieldName, parsedJson);
                } catch (JsonProcessingException e) {
                    Log4jFacade.logException(FormGenerator.class, e.getMessage(), e);
                }
            } else {
                ((ObjectNode) node).put(fieldName, fieldValue);
            }

            // A country change reloads the state options for that country, selects the first one
            // and copies the country into jurisdictionCountryName when that field exists. Choosing
            // the "select" placeholder resets and disables the state combo instead.
            if (fieldName.equalsIgnoreCase("country")) {
                ComboBox provinceCbx = (ComboBox) formControls.get("state").getControl();
                ControlContainerObject jurisdictionCountryTextField = formControls.get("jurisdictionCountryName");

                String selectString = ResourceBundleManager.getApplicationBundle().getString("select");
                if (!fieldValue.equalsIgnoreCase(selectString)) {
                    provinceCbx.setItems(FXCollections.observableArrayList(UEMemberStatesLoader.getProvincesList(fieldValue)));
                    provinceCbx.setValue(provinceCbx.getItems().get(0));
                    provinceCbx.setDisable(false);
                    if (jurisdictionCountryTextField != null) {
                        ((TextField) jurisdictionCountryTextField.getControl()).setText(fieldValue);
                    }
                } else {
                    provinceCbx.setValue(provinceCbx.getItems().get(0));
                    provinceCbx.setDisable(true);
                    if (jurisdictionCountryTextField != null) {
                        ((TextField) jurisdictionCountryTextField.getControl()).setText("");
                    }
                }


            }

            // A state change rebuilds the city list with the "select" placeholder first, so a new
            // state starts with no city chosen.
            if (fieldName.equalsIgnoreCase("state")) {
                ComboBox countryCbx = (ComboBox) formControls.get("country").getControl();
                ComboBox cityCbx = (ComboBox) formControls.get("city").getControl();

                String selectString = ResourceBundleManager.getApplicationBundle().getString("select");
                if (!fieldValue.equalsIgnoreCase(selectString)) {
                    ObservableList<String> values = FXCollections.observableArrayList();
                    values.add(selectString);
                    values.addAll(UEMemberStatesLoader.getCityList(countryCbx.getValue().toString(), fieldValue));
                    cityCbx.setItems(values);


                    cityCbx.setValue(cityCbx.getItems().get(0));
                    cityCbx.setDisable(false);
                } else {
                    cityCbx.setValue(cityCbx.getItems().get(0));
                    cityCbx.setDisable(true);

                }


            }

            // For Spain, given by the request bundle's "ES" text, a non-empty serial number fixes
            // the business category. One starting with P, Q or S picks item index 2, and any other
            // picks index 1; for example, "Q123" selects index 2. Opacity 1.0 keeps the disabled
            // combo looking normal.
            if (fieldName.equalsIgnoreCase("country") || fieldName.equalsIgnoreCase("serialNumber")) {
                ComboBox businessCategoryCbx = (ComboBox) formControls.get("businessCategory").getControl();
                ComboBox countryCbx = (ComboBox) formControls.get("country").getControl();
                TextField nifTxf = (TextField) formControls.get("serialNumber").getControl();
                if (countryCbx.getValue().toString().equalsIgnoreCase(ResourceBundleManager.getRequestBundle().getString("ES")) && !nifTxf.getText().isEmpty()) {
                    if (nifTxf.getText().startsWith("P") || nifTxf.getText().startsWith("Q") || nifTxf.getText().startsWith("S")) {
                        businessCategoryCbx.setValue(businessCategoryCbx.getItems().get(2));
                    } else {
                        businessCategoryCbx.setValue(businessCategoryCbx.getItems().get(1));
                    }
                    businessCategoryCbx.setDisable(true);
                    businessCategoryCbx.setOpacity(1.0);
                } else {
                    // Other countries, or an empty serial number, let the user choose again.
                    businessCategoryCbx.setDisable(false);
                }


            }

        }
    }


    /**
     * Picks a control for each JSON node. A value node's text names the field and selects a combo,
     * numeric, capital-letter or plain text field. An array whose first item mentions "list"
     * becomes one text area for key. Other arrays and objects recurse through appendNode.
     */
    private void processNode(JsonNode jsonNode, int level, int listIndex, Node parentPane, String key) {
        if (jsonNode.isValueNode()) {
            if (listTypeParams.contains(jsonNode.asText())) {
                List list = CertRequestDataMapper.mapList(jsonNode.asText());
                // The combo is placed at level 3, beside its label. It starts on the first list
                // entry and is keyed by the JSON key, not by the value text.
                FormDataVisualGenerator.generateCbx((TitledPane) parentPane, list, list.get(0), (value) -> onSelectField((HashMap<String, String>) value), 3, key, formControls);
            } else if (numericTypeParams.contains(jsonNode.asText())) {
                FormDataVisualGenerator.generateTextFieldNumeric((TitledPane) parentPane, jsonNode.asText(), listIndex, (field) -> onSelectField((HashMap<String, String>) field), formControls);
            } else if (upperCaseTypeParams.contains(jsonNode.asText())) {
                FormDataVisualGenerator.generateTextFieldCapitalLetters((TitledPane) parentPane, jsonNode.asText(), listIndex, (field) -> onSelectField((HashMap<String, String>) field), formControls);
            } else {
                FormDataVisualGenerator.generateTextField((TitledPane) parentPane, jsonNode.asText(), listIndex, (field) -> onSelectField((HashMap<String, String>) field), formControls);

                // jurisdictionCountryName is read-only here; onSelectField fills it from the
                // country combo.
                if (jsonNode.asText().equalsIgnoreCase("jurisdictionCountryName")) {
                    Control jurisdictionCountryTextField = formControls.get("jurisdictionCountryName").getControl();
                    jurisdictionCountryTextField.setDisable(true);
                    jurisdictionCountryTextField.setStyle("-fx-border-color: #c8c8c8; -fx-text-fill:#938f8f; -fx-opacity: 8.0; -fx-font-family: 'Open Sans Light'; -fx-font-size: 14");
                }

            }
        } else if (jsonNode.isArray()) {
            if (jsonNode.hasNonNull(0) && jsonNode.get(0).asText().contains("list")) {
                FormDataVisualGenerator.generateTextArea((TitledPane) parentPane, key, 0, (value) -> onSelectField((HashMap<String, String>) value), formControls);
            } else {
                int index = 0;
                for (JsonNode arrayItem : jsonNode) {
                    // Items are numbered from 1. Because the index is not -1, each item's input
                    // starts its own row.
                    index++;
                    appendNode(arrayItem, level, index, parentPane, jsonNode.asText());
                }
            }

        } else if (jsonNode.isObject()) {
            appendNode(jsonNode, level, -1, parentPane, jsonNode.asText());
        }
    }

    /**
     * Walks an object's fields, adding a section or label for each key through
     * addFieldNameToPanel, then processes the value one level deeper. A list item with no fields,
     * such as a plain string, is processed directly with its index.
     */
    private void appendNode(JsonNode node, int level, int listIndex, Node parentPane, String key) {
        Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
        if (listIndex != -1 && !fields.hasNext()) {
            processNode(node, level, listIndex, parentPane, key);
        }
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> jsonField = fields.next();
            // Skips fields whose value is an empty string, but keeps any non-text value such as an
            // object or array.
            if ((jsonField.getValue() != null && !jsonField.getValue().isTextual()) || !jsonField.getValue().asText().equalsIgnoreCase("")) {
                Node newParentPane = addFieldNameToPanel(jsonField.getKey(), level, parentPane);
                // A null panel means the key had no translation, so the field and everything under
                // it are left out.
                if (newParentPane == null)
                    continue;
                processNode(jsonField.getValue(), level + 1, listIndex, newParentPane, jsonField.getKey());
            }
        }
    }


    /**
     * Level 1 keys become titled sections in the root VBox and level 2 keys become labels in their
     * section. Deeper keys reuse the current pane.
     */
    private Node addFieldNameToPanel(String fieldName, int level, Node parentPane) {
        if (level == 1) {
            return FormDataVisualGenerator.generateTitled((VBox) parentPane, fieldName);
        } else if (level == 2) {
            return FormDataVisualGenerator.generateLabel((TitledPane) parentPane, fieldName, -1);
        }
        return parentPane;
    }


    /**
     * Disables every registered input. Nothing here enables them again, but a profile change
     * builds new controls.
     */
    public void setFormControlsInWait() {
        formControls.forEach((x, y) -> {
            y.getControl().setDisable(true);
        });
    }
}
