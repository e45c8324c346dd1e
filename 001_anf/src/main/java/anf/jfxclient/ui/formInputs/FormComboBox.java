/*
 * Builds a combo box for one form field, fills it from a list, and reports each choice to a
 * callback as a map with fieldName and fieldValue. Level 3 puts it at a fixed width of 300 on the
 * pane's last row, beside its label. Other levels put it on a new row in a wider box.
 */
package anf.jfxclient.ui.formInputs;

import anf.jfxclient.resourceBundle.ResourceBundleManager;

import java.util.HashMap;
import java.util.List;
import java.util.function.Consumer;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

public class FormComboBox<T> extends FormInputImpl {

    private List<T> values;

    private T selectedValue;

    private int level;


    public FormComboBox(TitledPane parent, List<T> values, T selectedValue, Consumer<Object> onSelect, int level, String text) {
        super(parent, text, -1, "combo-box", onSelect);
        this.values = values;
        this.selectedValue = selectedValue;
        this.level = level;
        // Filling has to wait until here. The superclass constructor already ran generateControl
        // and configureEvents, before values, selectedValue and level were set.
        fillComboBox();
    }

    @Override
    protected void generateControl() {
        ComboBox<T> comboBox = new ComboBox<>();
        comboBox.setPadding(new Insets(5, 0, 0, 0));
        input = comboBox;
    }

    private void fillComboBox() {
        ComboBox<T> comboBox = ((ComboBox<T>) input);
        ObservableList<T> formatValues = FXCollections.observableArrayList();
        for (T value : values) {
            formatValues.add(value);
        }
        comboBox.setItems(formatValues);
        comboBox.setValue(selectedValue);
        if (level == 3) {
            comboBox.setMinWidth(300);
            comboBox.setMaxWidth(300);
        } else {
            comboBox.setMinWidth(465);
            comboBox.setMaxWidth(495);
        }
        // Nothing is wired when onSelect is null, and a null selection is never reported.
        // Exceptions from the callback are printed and go no further, so the combo stays usable.
        if (onSelect != null) {
            comboBox.setOnAction(e -> {
                try {
                    if (comboBox.getValue() != null) {
                        HashMap<String, String> fieldMap = new HashMap();
                        fieldMap.put("fieldName", text);
                        fieldMap.put("fieldValue", comboBox.getValue().toString());
                        onSelect.accept(fieldMap);
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            });
        }
        // With zero or one option there is nothing to choose, so the box is disabled.
        if (values.size() <= 1)
            comboBox.setDisable(true);

    }

    @Override
    public void configureEvents() {
        ComboBox comboBox = ((ComboBox) input);
        // Shows each item translated by the request bundle under its text with spaces removed; for
        // example, "Legal Person" looks up "LegalPerson", and the raw text is used if the key is
        // absent. fromString matches items back case-insensitively by their text, or gives null.
        comboBox.setConverter(new StringConverter<T>() {
            @Override
            public String toString(T object) {
                String formatText = object.toString();
                if (ResourceBundleManager.getRequestBundle().containsKey(object.toString().replace(" ", ""))) {
                    formatText = ResourceBundleManager.getRequestBundle().getString(object.toString().replace(" ", ""));
                }
                return formatText;
            }

            @Override
            public T fromString(String string) {
                return (T) comboBox.getItems().stream().filter(x -> x.toString().equalsIgnoreCase(string)).findFirst().orElse(null);
            }
        });
    }

    @Override
    public TitledPane getFormInput() {
        VBox vBox = (VBox) parent.getContent();
        // Level 3 joins the last row of the section, the row the label before it created.
        if (level == 3) {
            ((HBox) vBox.getChildren().get(vBox.getChildren().size() - 1)).getChildren().add(input);
        } else {
            HBox hBox = new HBox();
            hBox.setSpacing(15);
            hBox.getChildren().add(input);
            vBox.getChildren().add(hBox);
        }
        return parent;
    }
}
