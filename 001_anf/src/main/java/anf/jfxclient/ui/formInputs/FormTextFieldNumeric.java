/*
 * Form text field that keeps only decimal digits, then runs FormTextField's own event setup.
 */
package anf.jfxclient.ui.formInputs;

import java.util.function.Consumer;

import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;

public class FormTextFieldNumeric extends FormTextField {
    public FormTextFieldNumeric(TitledPane parent, String text, int index, Consumer<Object> onSelect) {
        super(parent, text, index, onSelect);
    }


    @Override
    public void configureEvents() {
        TextField textField = (TextField)input;
        textField.textProperty().addListener((observable, oldValue, newValue) -> {
            // An edit with any non-digit is rewritten with those characters removed, e.g. "12a3"
            // becomes "123"; that setText fires the listener again, but the cleaned text matches
            // and nothing more changes.
            if (!newValue.matches("\\d*")) {
                textField.setText(newValue.replaceAll("[^\\d]", ""));
            }
        });
        super.configureEvents();
    }
}
