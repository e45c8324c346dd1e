/*
 * Wraps one form control and tracks whether a required control holds a value, painting its border
 * red or grey. Gaining focus clears the error look, and losing focus reruns validate, so errors
 * appear as the user leaves a field.
 */
package anf.jfxclient.ui.formInputs;

import anf.jfxclient.resourceBundle.ResourceBundleManager;

import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;

public class ControlContainerObject {

    private Control control;

    private boolean isRequired;

    HBox oldParent;

    boolean hasValue;

    public static final String errorStyle = "-fx-border-color: #E50A55; -fx-border-width: 1.2";

    public static final String validStyle = "-fx-border-color: #c8c8c8; -fx-border-width: 1";


    public ControlContainerObject(Control control) {
        this.control = control;
        // Gaining focus sets hasValue to true before any input, so it only turns false again at
        // the next validate.
        control.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                control.setStyle(validStyle);
                hasValue = true;
            } else {
                validate();
            }
        });
        this.isRequired = true;
    }

    public void setRequired(boolean required) {
        isRequired = required;
    }

    public Control getControl() {
        return control;
    }

    /**
     * Returns true without restyling when the control is not required. A required control that is
     * not a ComboBox, TextField or TextArea always fails.
     */
    public boolean validate() {
        if (!isRequired)
            return true;
        hasValue = false;
        if (control instanceof ComboBox) {
            String value = ((ComboBox) control).getValue().toString();
            // The localized "select" entry is a placeholder, so choosing it counts as empty.
            hasValue = !value.isEmpty() && !value.equalsIgnoreCase(ResourceBundleManager.getApplicationBundle().getString("select"));
        } else if (control instanceof TextField) {
            String value = ((TextField) control).getText();
            hasValue = !value.isEmpty();
        } else if (control instanceof TextArea) {
            String value = ((TextArea) control).getText();
            hasValue = !value.isEmpty();
        }
        if (!hasValue) {
            control.setStyle(errorStyle);
        } else {
            control.setStyle(validStyle);
        }
        return hasValue;


    }
}
