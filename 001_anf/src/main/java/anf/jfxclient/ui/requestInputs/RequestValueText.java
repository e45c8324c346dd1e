package anf.jfxclient.ui.requestInputs;

import anf.jfxclient.ui.formInputs.FormTextField;

import java.util.function.Consumer;

import javafx.geometry.Insets;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Editable value field. Rows are placed with the same index rules as RequestValueLabel.
 */
public class RequestValueText extends FormTextField {

    private Consumer<String> binding;

    public RequestValueText(TitledPane parent, String text, int index) {
        // No-op consumer, so edits are not forwarded anywhere.
        super(parent, text, index, value -> {
        });

    }

    public RequestValueText(TitledPane parent, Consumer<String> binding, int index) throws Exception {
        // Starts with an empty field; the binding is stored after the base constructor has run.
        this(parent, "", index);
        this.binding = binding;
    }

    @Override
    public void configureEvents() {

    }

    @Override
    public TitledPane getFormInput() {
        TextField text = (TextField) input;

        //Get parent layout
        VBox vBox = (VBox) parent.getContent();
        if (vBox == null) {
            return parent;
        }
        //In case the input has top padding 
        if ((index >= 1 || index == -1) && !vBox.getChildren().isEmpty()) {
            text.setPadding(new Insets(1, 0, 0, 0));
        }

        if (index != -1) {
            //In case it is a multiple value field, indent left
            text.setPadding(new Insets(1, 0, 0, 25));
            HBox hBox = new HBox();
            hBox.getChildren().add(text);
            vBox.getChildren().add(hBox);

        } else {
            if (!vBox.getChildren().isEmpty()) {
                //If index is not set but the parent already has a field.
                //In case it is a multi field, just add it in the same line
                ((HBox) vBox.getChildren().get(vBox.getChildren().size() - 1)).getChildren().add(text);

            } else {
                //If index is not set and it is the first field in the layout
                HBox hBox = new HBox();
                hBox.getChildren().add(text);
                vBox.getChildren().add(hBox);
                text.setPadding(new Insets(1, 0, 0, 11));
            }
        }

        //Adjust text field to the window
        parent.setPadding(new Insets(0, 20, 0, 0));
        text.setMaxWidth(Double.MAX_VALUE);
        // Both lines are needed: without the unbounded max width, the field would not grow past
        // its preferred width.
        HBox.setHgrow(text, Priority.ALWAYS);

        return parent;
    }

}
