/*
 * Base class for form inputs. The constructor builds the control, applies its stylesheet and wires
 * events, in that order, so subclasses receive these calls before their own fields are set.
 * getFormInput places the control in the parent pane's VBox.
 */
package anf.jfxclient.ui.formInputs;

import java.util.function.Consumer;

import javafx.scene.control.Control;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public abstract class FormInputImpl implements IFormInput {

    protected TitledPane parent;
    protected String text;
    protected int index;
    protected Control input;
    private String styleSheetName;
    protected Consumer<Object> onSelect;

    public FormInputImpl(TitledPane parent, String text, int index, String styleSheetName, Consumer<Object> onSelect) {
        this.parent = parent;
        this.text = text;
        this.index = index;
        this.styleSheetName = styleSheetName;
        this.onSelect = onSelect;
        generateFormInput();
    }

    private void generateFormInput() {
        generateControl();
        configureInputStyle();
        configureEvents();

    }


    private void configureInputStyle() {
        if (styleSheetName != null && !styleSheetName.isEmpty()) {
            // A name such as "combo-box" loads /styles/combo-box.css and adds a style class of the
            // same name. An empty name adds nothing.
            input.getStylesheets().add(FormDataVisualGenerator.class.getResource("/styles/" + styleSheetName + ".css").toExternalForm());
            input.getStyleClass().add(styleSheetName);
        }
    }

    protected abstract void generateControl();

    @Override
    public abstract void configureEvents();

    @Override
    public TitledPane getFormInput() {
        VBox vBox = (VBox) parent.getContent();
        // A non -1 index starts a new row. An index of -1 joins the last row, such as a label's,
        // at width 300, or starts the first row at width 465 in an empty pane. Indexes of 1 or
        // more also get width 300 when the pane already has rows.
        if ((index >= 1 || index == -1) && !vBox.getChildren().isEmpty()) {
            input.setPrefWidth(300);
        }
        if (index != -1) {
            HBox hBox = new HBox();
            hBox.getChildren().add(input);
            vBox.getChildren().add(hBox);
        } else if (!vBox.getChildren().isEmpty()) {
            ((HBox) vBox.getChildren().get(vBox.getChildren().size() - 1)).getChildren().add(input);
        } else {
            HBox hBox = new HBox();
            hBox.getChildren().add(input);
            vBox.getChildren().add(hBox);
            input.setPrefWidth(465);
        }
        return parent;
    }

    public Control getControl() {
        return input;
    }
}
