/*
 * Key label for the request summary: it gets a fixed font style and, once the base class has
 * attached it, a wider gap inside the row that holds it.
 */
package anf.jfxclient.ui.requestInputs;

import anf.jfxclient.ui.formInputs.FormLabel;

import javafx.scene.control.TitledPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class RequestLabel extends FormLabel {

    public RequestLabel(TitledPane parent, String text, int index) {
        super(parent, text, index);
    }

    @Override
    protected void generateControl() {
        this.style = "-fx-font-family: 'Open Sans'; -fx-font-size: 15; -fx-text-fill: #000000; -fx-padding: 0,0,0,15";
        super.generateControl();
    }

    @Override
    public void configureEvents() {
    }

    @Override
    public TitledPane getFormInput() {
        // Assumes the pane content is a VBox whose last child is an HBox row; an empty VBox or
        // another node type makes this throw.
        parent = super.getFormInput();
        VBox vBox = (VBox) parent.getContent();
        HBox hBox = (HBox) vBox.getChildren().get(vBox.getChildren().size() - 1);
        hBox.setSpacing(6);
        return parent;
    }

}
