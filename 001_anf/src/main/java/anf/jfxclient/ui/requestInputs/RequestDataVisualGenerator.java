/*
 * Builds the request summary UI: a titled section, key labels inside it, and value labels or
 * editable text fields for each key. Key and value texts are looked up in the request resource
 * bundle with spaces removed. A key missing from the bundle yields no node and null, while a
 * missing value is shown as given. Index -1 places a value beside its key, and indices from 1 put
 * each entry of a list on its own row.
 */
package anf.jfxclient.ui.requestInputs;

import anf.jfxclient.resourceBundle.ResourceBundleManager;
import anf.jfxclient.ui.formInputs.IFormInput;

import java.util.List;

import javafx.scene.control.TitledPane;
import javafx.scene.layout.VBox;

public class RequestDataVisualGenerator {

    /**
     * Edit mode shows the value as a text field, otherwise as a label, attached to the pane
     * returned for the key.
     */
    public static TitledPane generateKeyValue(boolean edit, TitledPane parentPane, String key, String text) {
        TitledPane newParentPane = generateLabel(parentPane, key, -1);
        if (edit) {
            return generateValueText(newParentPane, text, -1);
        }
        return generateValueLabel(newParentPane, text, -1);
    }

    public static TitledPane generateKeyValues(boolean edit, TitledPane parentPane, String key, List<String> values) {
        return generateKeyValues(edit, parentPane, key, values.stream().toArray(String[]::new));
    }

    public static TitledPane generateKeyValues(boolean edit, TitledPane parentPane, String key, String... values) {
        TitledPane newParentPane = generateLabel(parentPane, key, -1);
        if (edit) {
            // Edit mode joins the values into one text, e.g. {"a","b"} becomes "a,b", attached to
            // parentPane itself.
            generateValueText(parentPane, String.join(",", values), -1);
        } else {
            for (int i = 0; i < values.length; i++) {
                // Counting from 1 gives each label an indented row of its own.
                generateValueLabel(newParentPane, values[i], i + 1);
            }
        }
        return newParentPane;
    }

    public static TitledPane generateTitled(VBox parent, String text) {
        // The text "Common Name" is looked up as "CommonName".
        if (ResourceBundleManager.getRequestBundle().containsKey(text.replace(" ", ""))) {
            IFormInput formInput = new RequestTitlePane(parent, text);
            return formInput.getFormInput();
        }
        return null;
    }

    public static TitledPane generateLabel(TitledPane parent, String text, int index) {
        if (ResourceBundleManager.getRequestBundle().containsKey(text.replace(" ", ""))) {
            IFormInput formInput = new RequestLabel(parent, text, index);
            return formInput.getFormInput();
        }
        return null;
    }

    public static TitledPane generateValueLabel(TitledPane parent, String text, int index) {
        // Null or empty values add nothing and return null, whereas generateValueText shows an
        // empty field for null.
        if (text != null && !text.isEmpty()) {
            String formatText = text;
            if (ResourceBundleManager.getRequestBundle().containsKey(text.replace(" ", ""))) {
                formatText = ResourceBundleManager.getRequestBundle().getString(text.replace(" ", ""));
            }

            IFormInput formInput = new RequestValueLabel(parent, formatText, index);
            return formInput.getFormInput();
        }

        return null;
    }

    public static TitledPane generateValueText(TitledPane parent, String text, int index) {
        if (text == null) {
            text = "";
        }
        String formatText = text;
        if (ResourceBundleManager.getRequestBundle().containsKey(text.replace(" ", ""))) {
            formatText = ResourceBundleManager.getRequestBundle().getString(text.replace(" ", ""));
        }

        IFormInput formInput = new RequestValueText(parent, formatText, index);
        return formInput.getFormInput();
    }
}
