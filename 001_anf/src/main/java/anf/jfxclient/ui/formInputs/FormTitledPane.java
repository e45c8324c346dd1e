/*
 * Creates a non-collapsible titled pane whose heading comes from the request resource bundle, and
 * adds it to a parent VBox. The constructor builds the pane at once; getFormInput then gives it a
 * padded, spaced VBox as content, which the form fields later cast and check, and appends it to
 * the parent.
 */
package anf.jfxclient.ui.formInputs;

import anf.jfxclient.resourceBundle.ResourceBundleManager;

import javafx.geometry.Insets;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;

public class FormTitledPane implements IFormInput{

    protected VBox parent;

    protected String text;
    protected TitledPane titledPane;

    public FormTitledPane(VBox parent, String text) {
        this.parent = parent;
        this.text = text;
        generateControl();
    }

    protected void generateControl() {
        titledPane = new TitledPane();
        titledPane.setCollapsible(false);
        // The bundle key is the text with spaces removed, and getString throws if the key is
        // missing.
        String formatText = ResourceBundleManager.getRequestBundle().getString(text.replace(" ", ""));
        titledPane.setText(formatText);
        titledPane.setFont(new Font("Open Sans", 15));
        titledPane.setTextFill(Color.web("#FFFFFF"));
        configureEvents();
    }

    @Override
    public TitledPane getFormInput() {
        // Each call installs a fresh, empty VBox as content, replacing any previous one.
        VBox vBox = new VBox();
        vBox.setPadding(new Insets(30, 15, 30, 15));
        vBox.setSpacing(20);
        titledPane.setContent(vBox);
        parent.getChildren().add(titledPane);
        return titledPane;
    }

    @Override
    public void configureEvents() {

    }
}
