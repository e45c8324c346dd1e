/*
 * Static factories that build one form element into a pane and return that pane. Titled panes and
 * labels appear only if the request bundle has a key for their text with spaces removed; otherwise
 * null is returned. Input factories also register a ControlContainerObject for validation in the
 * caller's map under the field text.
 */
package anf.jfxclient.ui.formInputs;

import anf.jfxclient.resourceBundle.ResourceBundleManager;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javafx.scene.control.TitledPane;
import javafx.scene.layout.VBox;

public class FormDataVisualGenerator {

    public static TitledPane generateTitled(VBox parent, String text) {

        if (ResourceBundleManager.getRequestBundle().containsKey(text.replace(" ", ""))) {
            IFormInput formInput = new FormTitledPane(parent, text);
            return formInput.getFormInput();
        }
        // Callers must handle null, which means the section has no translation and is left out.
        return null;

    }


    public static TitledPane generateLabel(TitledPane parent, String text, int index) {

        if (ResourceBundleManager.getRequestBundle().containsKey(text.replace(" ", ""))) {
            IFormInput formInput = new FormLabel(parent, text, index);
            return formInput.getFormInput();
        }
        return null;

    }


    public static TitledPane generateTextField(TitledPane parent, String text, int index, Consumer<Object> onSelect, Map<String, ControlContainerObject> controlList) {
        IFormInput formInput = new FormTextField(parent, text, index, onSelect);
        // The map key is the field text, so a second field with the same text replaces the earlier
        // entry used for validation.
        controlList.put(text, new ControlContainerObject(((FormTextField) formInput).getControl()));

        return formInput.getFormInput();
    }

    public static TitledPane generateTextFieldNumeric(TitledPane parent, String text, int index, Consumer<Object> onSelect, Map<String, ControlContainerObject> controlList) {
        IFormInput formInput = new FormTextFieldNumeric(parent, text, index, onSelect);
        // The numeric and capital-letter variants are reached through FormTextField to get their
        // control.
        controlList.put(text, new ControlContainerObject(((FormTextField) formInput).getControl()));

        return formInput.getFormInput();
    }

    public static TitledPane generateTextFieldCapitalLetters(TitledPane parent, String text, int index, Consumer<Object> onSelect, Map<String, ControlContainerObject> controlList) {
        IFormInput formInput = new FormTextFieldOnlyCapitalLetters(parent, text, index, onSelect);
        controlList.put(text, new ControlContainerObject(((FormTextField) formInput).getControl()));

        return formInput.getFormInput();
    }

    public static <T>  TitledPane generateCbx(TitledPane parent, List<T> values, T selectedItem, Consumer<Object> onSelect, int level, String text, Map<String, ControlContainerObject> controlList) {
        IFormInput formInput = new FormComboBox<T>(parent, values, selectedItem, onSelect, level, text);
        // The combo is keyed by its text argument, which FormGenerator passes as the JSON field
        // name.
        controlList.put(text, new ControlContainerObject(((FormComboBox<T>) formInput).getControl()));
        return formInput.getFormInput();
    }

    public static TitledPane generateTextArea(TitledPane parent, String text, int index, Consumer<Object> onSelect, Map<String, ControlContainerObject> controlList) {
        IFormInput formInput = new FormTextArea(parent, text, index, onSelect);
        // The text area's control goes into the map the same way, so it is validated like a text
        // field.
        controlList.put(text, new ControlContainerObject(((FormTextArea) formInput).getControl()));
        return formInput.getFormInput();
    }

}
