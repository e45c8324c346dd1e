package anf.jfxclient.ui.requestInputs;

import anf.jfxclient.ui.formInputs.FormLabel;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * Value label of a request row.
 */
public class RequestValueLabel extends FormLabel {

    public RequestValueLabel(TitledPane parent, String text, int index) {
        super(parent, text, index);
    }

    @Override
    protected void generateControl() {
        this.style = "-fx-font-family: 'Open Sans Light'; -fx-font-size: 14; -fx-text-fill: #7F7F7F;";
        super.generateControl();
    }

    @Override
    public void configureEvents() {
    }

    @Override
    public TitledPane getFormInput() {
        // Index -1 means a single value on the key's row. Index 1 or more means one entry of a
        // list, on its own indented row.
        Label label = (Label) input;

        //Get parent layout
        VBox vBox = (VBox) parent.getContent();
        // With no content nothing is added, and the pane is returned unchanged.
        if (vBox == null) {
            return parent;
        }

        //In case the input has top padding 
        if ((index >= 1 || index == -1) && !vBox.getChildren().isEmpty()) {
            // For index 1 or more, this padding is replaced just below.
            label.setPadding(new Insets(1, 0, 0, 0));
        }

        if (index != -1) {
            //In case it is a multiple value field, indent left
            label.setPadding(new Insets(1, 0, 0, 25));
            HBox hBox = new HBox();
            hBox.getChildren().add(label);
            vBox.getChildren().add(hBox);

        } else {
            if (!vBox.getChildren().isEmpty()) {
                //If index is not set but the parent already has a field.
                //In case it is a multi field, just add it in the same line
                ((HBox) vBox.getChildren().get(vBox.getChildren().size() - 1)).getChildren().add(label);

            } else {
                //If index is not set and it is the first field in the layout
                HBox hBox = new HBox();
                hBox.getChildren().add(label);
                vBox.getChildren().add(hBox);
                // An 11 px left inset only when this value starts the first row.
                label.setPadding(new Insets(1, 0, 0, 11));
            }
        }

        return parent;
    }
}
