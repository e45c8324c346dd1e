/*
 * Builds a wrapping text area whose lines become list items, and reports them to the onSelect
 * callback as a bracketed, quoted, comma-separated string when focus leaves. Pressing Enter ends
 * the current entry with a comma and line break, and typing a comma adds a line break, so both
 * ways of entering items give the same comma-and-newline layout. getFormInput indents and widens
 * the control unless the label contains "Level1".
 */
package anf.jfxclient.ui.formInputs;

import java.util.HashMap;
import java.util.function.Consumer;

import javafx.scene.control.TextArea;
import javafx.scene.control.TitledPane;
import javafx.scene.input.KeyCode;

public class FormTextArea extends FormInputImpl {


    public FormTextArea(TitledPane parent, String text, int index, Consumer<Object> onSelect) {
        super(parent, text, index, "text-area", onSelect);
    }

    @Override
    protected void generateControl() {
        TextArea textArea = new TextArea();
        textArea.setWrapText(true);
        textArea.setMinHeight(100);
        textArea.setPromptText("Presione enter para separar elementos o separe por coma.");
        input = textArea;
    }

    @Override
    public void configureEvents() {
        TextArea textArea = (TextArea)input;
        // On Enter, the last character (the newline the key just inserted) is dropped and a comma
        // plus the platform line separator is added, so an entry of "a" becomes "a," followed by a
        // new line.
        textArea.setOnKeyReleased(event->{
            if (event.getCode() == KeyCode.ENTER){
                String texts = textArea.getText().substring(0, textArea.getText().length()-1) + ","+System.lineSeparator();
                textArea.setText("");
                textArea.appendText(texts);
            } else if(event.getCode() == KeyCode.COMMA){
                textArea.appendText(System.lineSeparator());
            }
        });
        textArea.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue)
            {
                System.out.println("Textfield on focus");
            }else{
                HashMap<String, String> fieldMap = new HashMap<>();
                fieldMap.put("fieldName", text);
                String listItems = textArea.getText().replaceAll("\n", "");
                listItems = listItems.replaceAll(",+$", "");
                listItems = listItems.replace(",", "\",\"");
                listItems = "[\""+ listItems+"\"]";
                System.out.println(listItems);
                fieldMap.put("fieldValue", listItems);
                onSelect.accept(fieldMap);
                System.out.println("Textfield out focus");
            }
        });
    }

    @Override
    public TitledPane getFormInput() {


        // Forcing index to -1 makes "Level1" fields skip the indent below.
        if (text.contains("Level1")){
            index = -1;
        }

        if (index != -1){
            input.setTranslateX(5);
            input.setPrefWidth(460);
        }
        return super.getFormInput();
    }
}
