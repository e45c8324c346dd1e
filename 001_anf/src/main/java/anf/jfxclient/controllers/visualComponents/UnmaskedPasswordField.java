/*
 * Composite password input loaded from an FXML file that uses this GridPane as both root and
 * controller. It combines a CustomPasswordField with an eye button that toggles the field's masked
 * flag. The constructor installs a custom skin on the field and a text listener. On each text
 * change the listener hides or shows the eye button, switches the field font and, once an external
 * handler has been set, attaches that handler for key release. setColorStyle picks the border,
 * prompt colour and eye icon, and its value also drives the font choice, so it has to be set
 * before non-empty text arrives.
 */
package anf.jfxclient.controllers.visualComponents;

import anf.jfxclient.log4j.Log4jFacade;

import com.renmetia.certmanager.ui.utils.PasswordFieldSkin;

import com.jfoenix.controls.JFXButton;

import java.io.IOException;
import java.net.URL;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.text.Font;

public class UnmaskedPasswordField extends GridPane {
    @FXML
    private JFXButton unmaskButton;
    @FXML
    private CustomPasswordField passwordField;
    private PasswordFieldSkin passwordFieldSkin;
    @FXML
    private ImageView buttonImg;
    private String promptText;
    private String colorStyle;
    /**
     * Handler given through setExternalOnKeyTyped; it is attached to the field only on the next
     * text change.
     */
    private EventHandler externalEventHandler;

    public String getPromptText() {
        return promptText;
    }

    public void setPromptText(String promptText) {
        this.promptText = promptText;
        passwordField.setPromptText(promptText);
    }

    public String getColorStyle() {
        return colorStyle;
    }

    /**
     * colorStyle must be non-null. The three gray variants differ in border, prompt colour, font
     * size and left padding; any other value gives a white text and border with the plain eye
     * icon. The right padding of 35 keeps the text clear of the eye button.
     */
    public void setColorStyle(String colorStyle) {
        this.colorStyle = colorStyle;

        if (colorStyle.equalsIgnoreCase("gray")) {
            passwordField.setStyle("-fx-background-color: transparent; -fx-border-color: #9a9a9a;" +
                    "-fx-prompt-text-fill: #686868;");
            passwordField.setPadding(new Insets(0, 35, 0, 6));
            buttonImg.setImage(new Image("/manager/images/eyesGray.png"));
            buttonImg.setFitWidth(22);
        } else if (colorStyle.equalsIgnoreCase("gray small")) {
            passwordField.setStyle("-fx-background-color: transparent; -fx-border-color: #c7c7c7;" +
                    "-fx-prompt-text-fill: #7e7e7e; -fx-font-size: 15; -fx-padding: 3");
            passwordField.setPadding(new Insets(0, 35, 0, 9));
            buttonImg.setImage(new Image("/manager/images/eyesGray.png"));
            buttonImg.setFitWidth(22);
        } else if (colorStyle.equalsIgnoreCase("gray x-small")) {
            passwordField.setStyle("-fx-background-color: transparent; -fx-border-color: #c7c7c7;" +
                    "-fx-prompt-text-fill: #7e7e7e; -fx-font-size: 14; -fx-padding: 4");
            passwordField.setPadding(new Insets(0, 35, 0, 9));
            buttonImg.setImage(new Image("/manager/images/eyesGray.png"));
            buttonImg.setFitWidth(22);
        } else {
            passwordField.setStyle("-fx-background-color: transparent; -fx-border-color: white; -fx-border-width: 0.0.0.9;" +
                    " -fx-text-inner-color: white; -fx-prompt-text-fill: white;");
            passwordField.setPadding(new Insets(0, 35, 0, 0));
            buttonImg.setImage(new Image("/manager/images/eyes.png"));
        }
    }

    public UnmaskedPasswordField() {
        URL resource = getClass().getResource("/anf/jfxclient/views/visualComponents/view_unmasked_password_field.fxml");
        FXMLLoader fxmlLoader = new FXMLLoader(resource);
        // Root and controller are set to this instance so the FXML can use it as fx:root and
        // inject the @FXML fields; those fields stay null until load returns.
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);

        try {
            fxmlLoader.load();
        } catch (IOException e) {
            Log4jFacade.logException(UnmaskedPasswordField.class, "Exception occurred", e);
            throw new RuntimeException(e);
        }

        // The field starts masked, and the flag is set before the skin is created over the field.
        passwordField.setMasked(true);
        this.passwordFieldSkin = new PasswordFieldSkin(passwordField);
        this.passwordField.setSkin(passwordFieldSkin);
        setOnPasswordFieldKeyTyped();
    }

    @FXML
    private void handleUnmaskButtonAction(ActionEvent actionEvent) {
        // Flips the mask flag, then sets the current text again unchanged so the content is
        // re-applied under the new flag.
        passwordField.setMasked(!passwordField.isMasked());
        passwordField.setText(passwordField.getText());
    }

    private void setOnPasswordFieldKeyTyped() {
        passwordField.textProperty().addListener((observable, oldValue, newValue) ->
                unmaskOnKeyTyped(oldValue, newValue));
    }

    public String getText() {
        return passwordField.getText();
    }

    public void setText(String value) {
        passwordField.setText(value);
    }

    public void clear() {
        // Re-masks first so a later entry starts hidden. Setting empty text already hides the
        // button through the listener; the explicit hide also covers text that was already empty,
        // where no change event fires.
        passwordField.setMasked(true);
        passwordField.setText("");
        unmaskButton.setVisible(false);
    }

    public boolean isEditable() {
        return passwordField.isEditable();
    }

    /**
     * Only stores the handler; unmaskOnKeyTyped attaches it on the next text change, not
     * immediately.
     */
    public void setExternalOnKeyTyped(EventHandler eventHandler) {
        this.externalEventHandler = eventHandler;
        setOnPasswordFieldKeyTyped();
    }

    private void unmaskOnKeyTyped(String oldValue, String newValue) {
        // With empty text the button is hidden and the font is italic light, matching the prompt
        // look. Otherwise the button shows, and the font is Open Sans for "gray" and Open Sans
        // ExtraBold for every other style, including "gray small"; the size stays 19 in both
        // cases.
        if(passwordField.getText().isEmpty() && newValue.equalsIgnoreCase("")) {
            unmaskButton.setVisible(false);
            passwordField.setFont(new Font("Open Sans Light Italic", 19));
        } else {
            unmaskButton.setVisible(true);

            if (colorStyle.equalsIgnoreCase("gray"))
                passwordField.setFont(new Font("Open Sans", 19));
            else
                passwordField.setFont(new Font("Open Sans ExtraBold", 19));
        }

        // Once a handler exists it is set again on every change, each time replacing the
        // key-released handler with the same one.
        if(externalEventHandler != null) passwordField.setOnKeyReleased(externalEventHandler);
    }
}
