/*
 * Section pane for the request summary, given a semibold font at construction and, when fetched, 7
 * px spacing and 15 px padding on every side of its VBox content.
 */
package anf.jfxclient.ui.requestInputs;

import anf.jfxclient.ui.formInputs.FormTitledPane;

import javafx.geometry.Insets;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.VBox;

public class RequestTitlePane extends FormTitledPane {

    public RequestTitlePane(VBox parent, String text) {
        super(parent, text);
        titledPane.setStyle("-fx-font-family: 'Open Sans SemiBold'; -fx-font-size: 15; -fx-text-fill: #505050");
    }

    @Override
    public TitledPane getFormInput() {
        TitledPane titledPane = super.getFormInput();
        // The content must be a VBox or this cast throws.
        VBox vBox = (VBox) titledPane.getContent();
        vBox.setSpacing(7);
        vBox.setPadding(new Insets(15));
        return titledPane;
    }

}
