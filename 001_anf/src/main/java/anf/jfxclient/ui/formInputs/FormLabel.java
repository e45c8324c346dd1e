/*
 * Makes a grey, right-aligned label for a field name, always on its own row in the section and
 * optionally numbered.
 */
package anf.jfxclient.ui.formInputs;

import anf.jfxclient.resourceBundle.ResourceBundleManager;

import javafx.scene.control.Label;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class FormLabel extends FormInputImpl {

    protected String style;

    public FormLabel(TitledPane parent, String text, int index) {
        super(parent, text, index, "", null);
    }

    @Override
    protected void generateControl() {
        // This runs inside the superclass constructor, and a null style receives the default look.
        if (style == null) {
            style = "-fx-font-family: 'Open Sans Light'; -fx-alignment: CENTER_RIGHT; -fx-min-width: 150; -fx-font-size: 14; -fx-text-fill: #807c7c; -fx-padding: 5,0,0,0";
        }
        Label label = new Label();
        String formatText = text;
        text = text.replace(" ", "");
        // Looks up "<text>Short" first, then the text itself, both with spaces removed, and
        // otherwise shows the raw text. The text field keeps the form without spaces.
        if (ResourceBundleManager.getRequestBundle().containsKey(text + "Short")) {
            formatText = ResourceBundleManager.getRequestBundle().getString(text + "Short");
        } else if (ResourceBundleManager.getRequestBundle().containsKey(text)) {
            formatText = ResourceBundleManager.getRequestBundle().getString(text);
        }

        // A non -1 index adds a number prefix; for example, index 2 shows "2- Name".
        label.setText(index == -1 ? formatText : index + "- " + formatText);

        label.setStyle(style);
        input = label;
    }


    @Override
    public void configureEvents() {

    }

    @Override
    public TitledPane getFormInput() {
        // Ignores index and always starts a new row, so inputs placed afterwards with index -1
        // join this label's row.
        VBox vBox = (VBox) parent.getContent();
        HBox hBox = new HBox();
        hBox.setSpacing(15);
        hBox.getChildren().add(input);
        vBox.getChildren().add(hBox);
        return parent;
    }
}
