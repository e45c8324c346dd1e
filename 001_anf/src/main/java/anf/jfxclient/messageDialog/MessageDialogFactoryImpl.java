/*
 * Builds and shows the client's modal JavaFX dialogs: plain and success alerts, a success alert
 * with clickable links, a smart-card choice list, and one- or two-field password prompts. Every
 * dialog follows the same path. It resolves header text through the exceptions bundle, falling
 * back to the key itself, and attaches /styles/dialog-pane.css. It then turns the window into a
 * transparent stage, hands it to UndecoratedPanel and blocks in showAndWait until the user closes
 * it. Callers share one instance through getMessageDialogFactory and must call from the JavaFX
 * application thread, since showAndWait requires it.
 */
package anf.jfxclient.messageDialog;

import anf.jfxclient.controllers.visualComponents.UnmaskedPasswordField;
import anf.jfxclient.models.CertCreatorSmartCardData;
import anf.jfxclient.ui.UndecoratedPanel;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import static anf.jfxclient.resourceBundle.ResourceBundleManager.getApplicationBundle;
import static anf.jfxclient.resourceBundle.ResourceBundleManager.getErrorMessage;
import static anf.jfxclient.resourceBundle.ResourceBundleManager.getExceptionsBundle;

public class MessageDialogFactoryImpl implements IMessageDialogFactory {

    /**
     * Used only to record failures when a hyperlink cannot be opened in showDocument.
     */
    private static final Logger log = LogManager.getLogger(MessageDialogFactoryImpl.class);

    /**
     * Created eagerly when the class loads and returned by getMessageDialogFactory; the class has
     * no instance fields, so sharing it carries no state between dialogs.
     */
    private static final MessageDialogFactoryImpl messageDialogFactory = new MessageDialogFactoryImpl();

    public static MessageDialogFactoryImpl getMessageDialogFactory(){
        return messageDialogFactory;
    }

    /**
     * Shows a modal alert of the given type, with the header resolved from headerMessageKey and
     * the body from getErrorMessage(infoMessageKey), and returns only after the user closes it;
     * the pressed button is discarded.
     */
    public void generateAlertMessage(String infoMessageKey, String headerMessageKey, Alert.AlertType alertType){

        Alert alert = new Alert(alertType);

        // A key found in the exceptions bundle is replaced by its text, and any other string is
        // shown as given; for example, "Card error", if not a bundle key, appears verbatim.
        if(getExceptionsBundle().containsKey(headerMessageKey)){
            alert.setHeaderText(getExceptionsBundle().getString(headerMessageKey));
        }else{
            alert.setHeaderText(headerMessageKey);
        }

        alert.setContentText(getErrorMessage(infoMessageKey));

        DialogPane dialogPane = alert.getDialogPane();
        // Double.NEGATIVE_INFINITY is JavaFX's USE_PREF_SIZE, so the pane cannot shrink below the
        // height its text needs and long messages are not cut off.
        dialogPane.setMinHeight(Double.NEGATIVE_INFINITY);
        // If the stylesheet is absent from the classpath, getResource returns null and
        // toExternalForm throws NullPointerException before anything is shown.
        dialogPane.getStylesheets().add(
                this.getClass().getResource("/styles/dialog-pane.css").toExternalForm());
        dialogPane.getStyleClass().add("dialog-pane");

        // A JavaFX Dialog's window is a Stage, which is what lets this cast hold.
        Stage dialogStage = (Stage) dialogPane.getScene().getWindow();

        // initStyle must run before the stage is first shown, or JavaFX throws
        // IllegalStateException. The transparent stage together with the transparent scene fill
        // leaves only the styled pane visible, with no window chrome or background rectangle.
        dialogStage.initStyle(StageStyle.TRANSPARENT);
        dialogPane.getScene().setFill(Color.TRANSPARENT);

        UndecoratedPanel.setUndecoratedPanelDragBehavior(dialogStage, dialogPane);

        alert.showAndWait();
    }

    /**
     * Same steps as generateAlertMessage with type INFORMATION, plus a success image as the pane
     * graphic.
     */
    public void generateAlertSuccessMessage(String infoMessageKey, String headerMessageKey){

        Alert alert = new Alert(Alert.AlertType.INFORMATION);

        if(getExceptionsBundle().containsKey(headerMessageKey)){
            alert.setHeaderText(getExceptionsBundle().getString(headerMessageKey));
        }else{
            alert.setHeaderText(headerMessageKey);
        }
        alert.setContentText(getErrorMessage(infoMessageKey));

        DialogPane dialogPane = alert.getDialogPane();
        dialogPane.setMinHeight(Double.NEGATIVE_INFINITY);

        ImageView img = new ImageView("/manager/images/succes.png");
        // Width and height are both fitted to 45, and preserveRatio defaults to false, so the
        // image is scaled into a 45x45 box whatever its own proportions.
        img.setFitWidth(45);
        img.setFitHeight(45);
        dialogPane.setGraphic(img);

        dialogPane.getStylesheets().add(
                this.getClass().getResource("/styles/dialog-pane.css").toExternalForm());
        dialogPane.getStyleClass().add("dialog-pane");

        Stage dialogStage = (Stage) dialogPane.getScene().getWindow();

        dialogStage.initStyle(StageStyle.TRANSPARENT);
        dialogPane.getScene().setFill(Color.TRANSPARENT);

        UndecoratedPanel.setUndecoratedPanelDragBehavior(dialogStage, dialogPane);

        alert.showAndWait();
    }

    /**
     * Like generateAlertSuccessMessage, but the body is a VBox holding the description followed by
     * one Hyperlink per map, in argument order; with no maps, only the description appears.
     */
    public void generateAlertSuccessMessageWithLinks(String infoMessageKey, String headerMessageKey, Map<String,String>... links){

        Alert alert = new Alert(Alert.AlertType.INFORMATION);

        if(getExceptionsBundle().containsKey(headerMessageKey)){
            alert.setHeaderText(getExceptionsBundle().getString(headerMessageKey));
        }else{
            alert.setHeaderText(headerMessageKey);
        }
        // The text goes into a Label rather than setContentText because setContent below replaces
        // the pane's default content.
        String descriptionText = getErrorMessage(infoMessageKey);

        DialogPane dialogPane = alert.getDialogPane();
        dialogPane.setMinHeight(Double.NEGATIVE_INFINITY);

        ImageView img = new ImageView("/manager/images/succes.png");
        img.setFitWidth(45);
        img.setFitHeight(45);

        Label descriptionTextLabel = new Label();
        descriptionTextLabel.setFont(new Font("Open Sans Light", 12));
        descriptionTextLabel.setText(descriptionText);

        VBox vBox = new VBox();

        vBox.getChildren().add(descriptionTextLabel);

        // Each map must hold "linkText", which is read here while the dialog is built; a missing
        // key makes get return null and toString throw NullPointerException.
        for(Map<String,String> link : links){

            final Hyperlink hyperlink = new Hyperlink();
            hyperlink.setText(link.get("linkText").toString());
            // The lambda captures the map, so "link" is read only at click time, and a map without
            // it fails on the click rather than here.
            hyperlink.setOnAction(event -> showDocument(link.get("link").toString()));
            // The width is capped at 350 with wrapping on, so a long link text breaks onto several
            // lines instead of widening the dialog.
            hyperlink.setMaxWidth(350);
            hyperlink.setWrapText(true);
            vBox.getChildren().add(hyperlink);
        }

        dialogPane.setContent(vBox);

        dialogPane.setGraphic(img);

        dialogPane.getStylesheets().add(
                this.getClass().getResource("/styles/dialog-pane.css").toExternalForm());
        dialogPane.getStyleClass().add("dialog-pane");

        Stage dialogStage = (Stage) dialogPane.getScene().getWindow();

        dialogStage.initStyle(StageStyle.TRANSPARENT);
        dialogPane.getScene().setFill(Color.TRANSPARENT);

        UndecoratedPanel.setUndecoratedPanelDragBehavior(dialogStage, dialogPane);

        alert.showAndWait();
    }

    /**
     * Opens link in the system browser through AWT Desktop only when it is non-empty and BROWSE is
     * supported, and otherwise does nothing. A malformed link (URISyntaxException) or a failed
     * launch (IOException) is only logged, so the click has no visible effect. It always returns
     * null, and the hyperlink handler ignores the value.
     */
    private Object showDocument(String link){

        if(!link.isEmpty() && Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)){
            try {
                Desktop.getDesktop().browse(new URI(link));
            } catch (IOException | URISyntaxException e) {
                log.error(e);
            }
        }
        return null;
    }

    /**
     * Shows the entries of dialogData with the first one preselected and returns the entry
     * confirmed with OK, or null when cancelled. dialogData must be non-empty, because get(0)
     * throws IndexOutOfBoundsException on an empty list before anything is shown.
     */
    public CertCreatorSmartCardData generateChoiceDialog(String headerMessageKey, String buttonOKText, String buttonCancelText, List<CertCreatorSmartCardData> dialogData){

        ChoiceDialog<CertCreatorSmartCardData> dialog = new ChoiceDialog<>(dialogData.get(0), dialogData);

        if(getExceptionsBundle().containsKey(headerMessageKey)){
            dialog.setHeaderText(getExceptionsBundle().getString(headerMessageKey));
        }else{
            dialog.setHeaderText(headerMessageKey);
        }

        DialogPane dialogPane = dialog.getDialogPane();
        // Setting the graphic to null removes any graphic the dialog supplies by default.
        dialogPane.setGraphic(null);
        dialogPane.setMinHeight(Double.NEGATIVE_INFINITY);
        dialogPane.getStylesheets().add(
                this.getClass().getResource("/styles/dialog-pane.css").toExternalForm());
        dialogPane.getStyleClass().add("dialog-pane");

        Stage dialogStage = (Stage) dialogPane.getScene().getWindow();

        dialogStage.initStyle(StageStyle.TRANSPARENT);
        dialogPane.getScene().setFill(Color.TRANSPARENT);

        UndecoratedPanel.setUndecoratedPanelDragBehavior(dialogStage, dialogPane);

        // ChoiceDialog installs OK and CANCEL buttons, which is why both lookups find a Button to
        // relabel.
        Button button = (Button) dialogPane.lookupButton(ButtonType.CANCEL);
        button.setText(buttonCancelText);

        button = (Button) dialogPane.lookupButton(ButtonType.OK);
        button.setText(buttonOKText);

        // Only the OK button gets the accent colour and a 230-pixel preferred width.
        button.setStyle("-fx-background-color: #e50a55;");
        button.setPrefWidth(230);

        // An empty Optional means the user cancelled, and it becomes null for the caller.
        Optional<CertCreatorSmartCardData> result = dialog.showAndWait();

        CertCreatorSmartCardData selected = null;
        if (result.isPresent()){
            selected = result.get();
        }

        return selected;
    }

    /**
     * Prompts for one secret and returns a DialogReturn built from three values: the field's text,
     * an empty string in the second slot, and the ButtonType from alert.getResult(). The text is
     * returned even after CANCEL, so callers must check the button before using it.
     */
    public DialogReturn generatePasswordDialog(String headerMessageKey, String descriptionMessageKey, String buttonOKText, String buttonCancelText) {

        // A CONFIRMATION alert supplies the OK and CANCEL buttons that are looked up below.
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        DialogPane dialogPane = alert.getDialogPane();

        Label headerText = new Label();
        headerText.setFont(new Font("Open Sans", 16));

        Label descriptionText = new Label();
        descriptionText.setFont(new Font("Open Sans Light", 12));

        // Header and description follow the same rule: bundle text when the key exists, otherwise
        // the key itself as literal text.
        if(getExceptionsBundle().containsKey(headerMessageKey)){
            headerText.setText(getExceptionsBundle().getString(headerMessageKey));
        }else{
            headerText.setText(headerMessageKey);
        }

        if(getExceptionsBundle().containsKey(descriptionMessageKey)){
            descriptionText.setText(getExceptionsBundle().getString(descriptionMessageKey));
        }else{
            descriptionText.setText(descriptionMessageKey);
        }

        // A custom header node replaces the standard header text. It is a padded light panel with
        // 15-pixel rounded top corners, square bottom corners and a 1-pixel bottom border only.
        VBox header = new VBox();
        header.setSpacing(10);
        header.setPadding(new Insets(15, 15, 15, 15));
        header.getChildren().add(headerText);
        header.getChildren().add(descriptionText);
        header.setBackground(new Background(new BackgroundFill(Color.web("#F6F6F6"), new CornerRadii(15,15,0,0, false), new Insets(0,0,0,0))));
        BorderStroke borderStroke = new BorderStroke(Color.web("#C8C8C8"), BorderStrokeStyle.SOLID, new CornerRadii(15,15,0,0,false), new BorderWidths(0,0,1,0));
        header.setBorder(new Border(borderStroke));

        dialogPane.setHeader(header);

        // OK starts disabled, so the dialog cannot be confirmed before anything is typed.
        dialogPane.lookupButton(ButtonType.OK).setDisable(true);

        UnmaskedPasswordField passwordField = new UnmaskedPasswordField();
        passwordField.setColorStyle("gray small");

        // The handler recomputes OK's state from the current text. "" or a single space keeps OK
        // disabled, while "a" or two spaces enable it.
        passwordField.setExternalOnKeyTyped(event -> dialogPane.lookupButton(ButtonType.OK).setDisable(passwordField.getText().equalsIgnoreCase("") || passwordField.getText().equalsIgnoreCase(" ") || passwordField.getText() == null));

        dialogPane.setContent(passwordField);
        dialogPane.setGraphic(null);
        dialogPane.setMinHeight(Double.NEGATIVE_INFINITY);
        dialogPane.getStylesheets().add(
                this.getClass().getResource("/styles/dialog-pane.css").toExternalForm());
        dialogPane.getStyleClass().add("dialog-pane");

        Stage dialogStage = (Stage) dialogPane.getScene().getWindow();

        dialogStage.initStyle(StageStyle.TRANSPARENT);
        dialogPane.getScene().setFill(Color.TRANSPARENT);

        Button button = (Button) dialogPane.lookupButton(ButtonType.CANCEL);
        button.setText(buttonCancelText);

        button = (Button) dialogPane.lookupButton(ButtonType.OK);
        button.setText(buttonOKText);

        button.setStyle("-fx-background-color: #e50a55;");
        button.setPrefWidth(230);

        UndecoratedPanel.setUndecoratedPanelDragBehavior(dialogStage, dialogPane);

        // Showing the stage directly still blocks until it closes, and the pressed button is then
        // read from alert.getResult() instead of from an Optional.
        dialogStage.showAndWait();

        return new DialogReturn(passwordField.getText(), "", alert.getResult());
    }

    /**
     * Two-field variant that returns both texts and the pressed button. With validateEquals true,
     * OK is refused until the texts are equal by case-sensitive equals, so "Abc" and "abc" differ.
     * With false, any two texts that pass isAnyFieldEmpty are returned, and comparing them is the
     * caller's job.
     */
    public DialogReturn generateDoublePasswordDialog(String headerMessageKey, String descriptionMessageKey, String firstPromText, String secondPromText, String buttonOKText, String buttonCancelText, boolean validateEquals) {

        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        DialogPane dialogPane = alert.getDialogPane();

        Label headerText = new Label();
        headerText.setFont(new Font("Open Sans", 16));

        Label descriptionText = new Label();
        descriptionText.setFont(new Font("Open Sans Light", 12));

        if(getExceptionsBundle().containsKey(headerMessageKey)){
            headerText.setText(getExceptionsBundle().getString(headerMessageKey));
        }else{
            headerText.setText(headerMessageKey);
        }

        if(getExceptionsBundle().containsKey(descriptionMessageKey)){
            descriptionText.setText(getExceptionsBundle().getString(descriptionMessageKey));
        }else{
            descriptionText.setText(descriptionMessageKey);
        }

        VBox header = new VBox();
        header.setSpacing(10);
        header.setPadding(new Insets(15, 15, 15, 15));
        header.getChildren().add(headerText);
        header.getChildren().add(descriptionText);
        header.setBackground(new Background(new BackgroundFill(Color.web("#F6F6F6"), new CornerRadii(15,15,0,0, false), new Insets(0,0,0,0))));
        BorderStroke borderStroke = new BorderStroke(Color.web("#C8C8C8"), BorderStrokeStyle.SOLID, new CornerRadii(15,15,0,0,false), new BorderWidths(0,0,1,0));
        header.setBorder(new Border(borderStroke));

        dialogPane.setHeader(header);

        dialogPane.lookupButton(ButtonType.OK).setDisable(true);

        UnmaskedPasswordField passwordField = new UnmaskedPasswordField();
        passwordField.setPromptText(firstPromText);
        passwordField.setColorStyle("gray small");


        // The label is built up front, with text from the application bundle key
        // passwordsNotMatch, but it joins the layout only on the first mismatched OK press.
        Label errorText = new Label();
        errorText.setFont(new Font("Open Sans", 15));
        errorText.setText(getApplicationBundle().getString("passwordsNotMatch"));
        errorText.setStyle("-fx-text-fill: #E50A55; -fx-font-weight: bold");

        UnmaskedPasswordField passwordField2 = new UnmaskedPasswordField();
        passwordField2.setPromptText(secondPromText);
        passwordField2.setColorStyle("gray small");

        // Both fields install the same check, so typing in either one recomputes OK from both
        // fields.
        passwordField.setExternalOnKeyTyped(event -> {
            dialogPane.lookupButton(ButtonType.OK).setDisable(isAnyFieldEmpty(passwordField,passwordField2));
        });

        passwordField2.setExternalOnKeyTyped(event -> {
            dialogPane.lookupButton(ButtonType.OK).setDisable(isAnyFieldEmpty(passwordField,passwordField2));
        });

        VBox vBox = new VBox();
        vBox.getChildren().add(passwordField);
        vBox.getChildren().add(passwordField2);
        vBox.setSpacing(15);

        dialogPane.setContent(vBox);
        dialogPane.setGraphic(null);
        dialogPane.setMinHeight(Double.NEGATIVE_INFINITY);
        dialogPane.getStylesheets().add(
                this.getClass().getResource("/styles/dialog-pane.css").toExternalForm());
        dialogPane.getStyleClass().add("dialog-pane");

        Stage dialogStage = (Stage) dialogPane.getScene().getWindow();

        dialogStage.initStyle(StageStyle.TRANSPARENT);
        dialogPane.getScene().setFill(Color.TRANSPARENT);

        Button button = (Button) dialogPane.lookupButton(ButtonType.CANCEL);
        button.setText(buttonCancelText);

        button = (Button) dialogPane.lookupButton(ButtonType.OK);
        button.setText(buttonOKText);

        button.setStyle("-fx-background-color: #e50a55;");
        button.setPrefWidth(230);

        // The filter is attached only when validateEquals is true; otherwise OK closes the dialog
        // as soon as it is enabled.
        if(validateEquals){
            // Keep the dialog open and show the error while the passwords differ
            button.addEventFilter(ActionEvent.ACTION, event -> {

                // For example, "pin1" and "pin2" differ, so the first OK press adds the label and
                // the event is consumed. A second mismatched press finds the label already present
                // and only consumes.
                if (!passwordField.getText().equals(passwordField2.getText())) {
                    // Once added, the label stays visible even after the passwords are made equal;
                    // a matching press then passes through and closes the dialog.
                    if(!vBox.getChildren().contains(errorText)){
                        vBox.getChildren().add(errorText);
                        // Fixing the max width at the current width before sizeToScene makes the
                        // window grow taller to fit the label rather than wider.
                        dialogPane.setMaxWidth(dialogPane.getWidth());
                        dialogPane.getScene().getWindow().sizeToScene();
                    }

                    // An event filter runs before the button's own handler, so consuming the event
                    // here stops the dialog from setting a result and closing.
                    event.consume();
                }
            });
        }

        UndecoratedPanel.setUndecoratedPanelDragBehavior(dialogStage, dialogPane);

        dialogStage.showAndWait();

        // Both texts are returned whichever button closed the dialog, and alert.getResult() tells
        // OK from CANCEL.
        return new DialogReturn(passwordField.getText(), passwordField2.getText(), alert.getResult());
    }

    /**
     * Returns true when either field's text is exactly "" or a single space. For example, "abc"
     * and " " give true and keep OK disabled, while "abc" and "x" give false.
     */
    private boolean isAnyFieldEmpty(UnmaskedPasswordField passwordField, UnmaskedPasswordField passwordField2) {
        return passwordField.getText().equalsIgnoreCase("") || passwordField.getText().equalsIgnoreCase(" ") || passwordField.getText() == null
                || passwordField2.getText().equalsIgnoreCase("") || passwordField2.getText().equalsIgnoreCase(" ") || passwordField2.getText() == null;
    }
}
