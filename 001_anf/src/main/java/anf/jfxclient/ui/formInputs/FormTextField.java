package anf.jfxclient.ui.formInputs;

import anf.jfxclient.resourceBundle.ResourceBundleManager;

import java.util.HashMap;
import java.util.function.Consumer;

import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.VBox;

public class FormTextField extends FormInputImpl{

    protected String formatText;

    private static final String style = "-fx-text-fill: #807c7c; " +
                                        "-fx-border-radius: 0; " +
                                        "-fx-border-color: #c8c8c8; " +
                                        "-fx-font-family: 'Open Sans Light'; " +
                                        "-fx-font-size: 14";


    public FormTextField(TitledPane parent, String text, int index, Consumer<Object> onSelect) {
        super(parent, text, index, "", onSelect);
    }

    @Override
    protected void generateControl() {
        TextField textField = new TextField();
        formatText = text;
        if(text != null && !text.equalsIgnoreCase("null")) {
            if(ResourceBundleManager.getRequestBundle().containsKey(text.replace(" ", ""))){
                formatText = ResourceBundleManager.getRequestBundle().getString(text.replace(" ", ""));
            }
            textField.setText(index == -1 ? formatText : index + "- " + formatText);
        }
        textField.setStyle(style);
        input = textField;
    }

    @Override
    public void configureEvents() {
        TextField textField = (TextField)input;
        textField.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue)
            {
                System.out.println("Textfield on focus");
            }else{
                HashMap<String, String> fieldMap = new HashMap<>();
                fieldMap.put("fieldName", text);
                fieldMap.put("fieldValue", textField.getText());
                onSelect.accept(fieldMap);
                System.out.println("Textfield out focus");
            }
        });
    }

    @Override
    public TitledPane getFormInput() {
        TextField textField =  (TextField)input;
        VBox vBox = (VBox)parent.getContent();
        if (vBox.getChildren().isEmpty()){
            input.setStyle(style +
            "; -fx-border-color: transparent" +
            "; -fx-background-color: transparent");
        }

        if ((index >= 1 || index == -1) && !vBox.getChildren().isEmpty()){
            textField.setText("");
            textField.setPromptText(index == -1 ? formatText : index + "- " + formatText);
        }
        return super.getFormInput();
    }
}
