/*
 * Runs the help view and its proxy settings dialog. On construction it shows the phone label for
 * Spanish or Catalan locales, attaches a mail action to the support link and fills the version and
 * build-time labels. The proxy link calls setupProxy, which reads saved settings, shows the modal
 * dialog built by generateProxyDialog, applies the choice through ProxyManager and writes the
 * settings back to a file beside config.properties. Inside the dialog, checkbox actions and key
 * events call isAnyFieldEmpty to enable or disable Apply. The dialog keeps its state only in local
 * controls that its lambdas capture.
 */
package anf.jfxclient.controllers.modules;

import anf.jfxclient.controllers.viewController.ViewControllerImpl;
import anf.jfxclient.controllers.visualComponents.UnmaskedPasswordField;
import anf.jfxclient.log4j.Log4jFacade;
import anf.jfxclient.messageDialog.DialogReturn;
import anf.jfxclient.proxy.ProxyManager;
import anf.jfxclient.resourceBundle.ResourceBundleManager;
import anf.jfxclient.ui.UndecoratedPanel;
import anf.jfxclient.util.CompilationDataUtil;

import io.datafx.controller.ViewController;
import io.datafx.controller.flow.action.ActionMethod;
import io.datafx.controller.flow.action.ActionTrigger;

import java.awt.Desktop;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Properties;

import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import javax.annotation.PostConstruct;

@ViewController(value = "/anf/jfxclient/views/modules/view_help.fxml")
public class HelpModuleController extends ViewControllerImpl {

    @FXML
    private Label helpPhone;
    @FXML
    private Hyperlink supportLinkHelp;
    @FXML
    private Label version;
    @FXML
    private Label productDate;

    /**
     * ActionTrigger routes clicks on this hyperlink to the method annotated
     * ActionMethod("setupProxy").
     */
    @FXML
    @ActionTrigger("setupProxy")
    private Hyperlink proxyLinkHelp;


    /**
     * Runs once after FXML injection, so the injected labels are already set here.
     */
    @PostConstruct
    public void init() {
        // The language check ignores case. For any other locale the phone label keeps whatever
        // visibility the FXML gives it.
        if (ResourceBundleManager.getApplicationBundle().getLocale().getLanguage().equalsIgnoreCase("es")
                || ResourceBundleManager.getApplicationBundle().getLocale().getLanguage().equalsIgnoreCase("ca")) {
            helpPhone.setVisible(true);
        }
        supportLinkHelp.setTooltip(new Tooltip("helpdesk@support.example"));
        mailToSupport(supportLinkHelp);
        version.setText(CompilationDataUtil.getVersion());
        productDate.setText(CompilationDataUtil.getClassBuildTime());
    }

    /**
     * Static so that other controllers can put the same mail action on their own hyperlink. It
     * only installs the handler, and the mail client opens when the link is clicked.
     */
    public static void mailToSupport(Hyperlink supportLinkHelp) {
        supportLinkHelp.setOnAction(event -> {
            try {
                // Before more Desktop API is used, first check
                // whether the API is supported by this particular
                // virtual machine (VM) on this particular host.
                Desktop desktop;
                // The assignment inside the condition runs only when isDesktopSupported is true,
                // because && short-circuits, so getDesktop is not reached on a platform without
                // Desktop support.
                if (Desktop.isDesktopSupported() && (desktop = Desktop.getDesktop()).isSupported(Desktop.Action.MAIL)) {
                    URI mailto = null;
                    // Spaces in the subject are written as %20 because the URI constructor rejects
                    // raw spaces, which would end in the URISyntaxException branch.
                    mailto = new URI("mailto:helpdesk@support.example?subject="
                            + "Support%20Request%20for%20ANF%20Certificate%20Manager");
                    desktop.mail(mailto);
                } else {
                    // When mail is unsupported the user sees nothing. The RuntimeException is
                    // created only to give the log entry a stack trace and is never thrown.
                    Log4jFacade.logException(ActivatedCertsModuleController.class, "desktop doesn't support mailto; mail is dead",
                            new RuntimeException("desktop doesn't support mailto"));
                }
            } catch (URISyntaxException | IOException e) {
                Log4jFacade.logException(ActivatedCertsModuleController.class, e.getMessage(), e);
            }
        });
    }

    /**
     * Steps run in order: load saved values, show the dialog, then apply and persist only if OK
     * was pressed. Cancel leaves both the proxy and the file untouched.
     */
    @ActionMethod("setupProxy")
    private void setupProxy() {

        Properties prop = new Properties();
        // If the resource is absent, prop stays empty and every getProperty returns null, which
        // the dialog shows as blank fields with the proxy box unchecked.
        InputStream resource = ClassLoader.getSystemResourceAsStream("proxyConfig.txt");
        if (resource != null) {
            try {
                prop.load(resource);
            } catch (IOException e) {
                Log4jFacade.logException(CompilationDataUtil.class, e.getMessage(), e);
            }
        }
        // Arguments go port first, then host, matching the parameter order of generateProxyDialog.
        DialogReturn dialogReturn = generateProxyDialog(prop.getProperty("port"),prop.getProperty("host"),prop.getProperty("user"),prop.getProperty("pass"),prop.getProperty("useProxy"));

        if (dialogReturn.getSelectedOption() == ButtonType.OK) {
            String host = dialogReturn.getValue();
            String port = dialogReturn.getValue2();
            String user = dialogReturn.getValue3();
            String pass = dialogReturn.getValue4();

            // getValue5 holds the use-proxy checkbox. When it is checked, the proxy is configured
            // only if host and port are both non-empty, and otherwise nothing is changed. When it
            // is unchecked, the proxy is switched off with empty strings.
            if (dialogReturn.getValue5()) {
                if (host != null && !host.equalsIgnoreCase("")) {
                    if (port != null && !port.equalsIgnoreCase("")) {
                        ProxyManager.configureProxy(true, host, port, user, pass);
                    }
                }
            } else {
                ProxyManager.configureProxy(false, "", "", "", "");
            }

            // Values are stored even when configureProxy was skipped, so the dialog shows them
            // again next time. If authentication was unticked, user and pass come back from the
            // dialog as empty strings.
            prop.setProperty("host", host);
            prop.setProperty("port", port);
            prop.setProperty("user", user);
            prop.setProperty("pass", pass);
            prop.setProperty("useProxy", dialogReturn.getValue5().toString());

            try {
                URL url = ClassLoader.getSystemResource("config.properties");
                // The target path is taken from the location of config.properties, for example
                // /app/conf/config.properties becomes /app/conf/proxyConfig.txt. A non-file URI
                // makes new File throw IllegalArgumentException, which is logged below.
                String path = new File(url.toURI()).getPath().replace("config.properties", "proxyConfig.txt");
                prop.store(new FileOutputStream(new File(path)), "Proxy Configuration");
            } catch (FileNotFoundException e) {
                Log4jFacade.logException(HelpModuleController.class, e.getMessage(), e);
            } catch (IOException e) {
                Log4jFacade.logException(HelpModuleController.class, e.getMessage(), e);
            } catch (URISyntaxException | IllegalArgumentException e) {
                Log4jFacade.logException(HelpModuleController.class, e.getMessage(), e);
            }


        }
    }

    /**
     * Builds a confirmation dialog and blocks until it closes. It then packs the field texts, the
     * proxy checkbox and the pressed button into a DialogReturn. useProxy counts as true only for
     * the text "true" in any letter case.
     */
    private DialogReturn generateProxyDialog(String port, String host, String user, String pass, String useProxy) {

        boolean isUseProxy = ((useProxy != null) && (useProxy.equalsIgnoreCase("true")));
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        DialogPane dialogPane = alert.getDialogPane();

        Label headerText = new Label();
        headerText.setFont(new Font("Open Sans", 16));
        Label descriptionText = new Label();
        descriptionText.setFont(new Font("Open Sans Light", 12));
        headerText.setText(ResourceBundleManager.getApplicationBundle().getString("setupProxy"));
        descriptionText.setText(ResourceBundleManager.getApplicationBundle().getString("setupProxyDesc"));
        VBox header = new VBox();
        header.setSpacing(10);
        header.setPadding(new Insets(15, 15, 15, 15));
        header.getChildren().add(headerText);
        header.getChildren().add(descriptionText);
        // Only the top corners are rounded, at radius 15, and the 1-pixel bottom border separates
        // the header from the content below.
        header.setBackground(new Background(new BackgroundFill(Color.web("#F6F6F6"), new CornerRadii(15, 15, 0, 0, false), new Insets(0, 0, 0, 0))));
        BorderStroke borderStroke = new BorderStroke(Color.web("#C8C8C8"), BorderStrokeStyle.SOLID, new CornerRadii(15, 15, 0, 0, false), new BorderWidths(0, 0, 1, 0));
        header.setBorder(new Border(borderStroke));
        dialogPane.setHeader(header);
        // OK button starts enabled only when the proxy is in use
        if (isUseProxy) {
            dialogPane.lookupButton(ButtonType.OK).setDisable(false);
        } else {
            dialogPane.lookupButton(ButtonType.OK).setDisable(true);
        }

        TextField hostField = new TextField();
        hostField.setPromptText(ResourceBundleManager.getApplicationBundle().getString("proxyAddres"));
        hostField.setStyle("-fx-background-color: #ffffff; -fx-border-color: #c7c7c7;");
        hostField.setMinWidth(250);
        hostField.setDisable(!isUseProxy);
        hostField.setText(host != null ? host : "");
        Label errorText = new Label();
        errorText.setFont(new Font("Open Sans", 15));
        errorText.setText(ResourceBundleManager.getApplicationBundle().getString("passwordsNotMatch"));
        errorText.setStyle("-fx-text-fill: #E50A55; -fx-font-weight: bold");

        TextField portField = new TextField();
        portField.setPromptText("Port");
        portField.setStyle("-fx-background-color: #ffffff; -fx-border-color: #c7c7c7;");
        portField.setMaxWidth(70);
        portField.setDisable(!isUseProxy);
        // Strips every non-digit from new text, including pasted text, so "80a8" becomes "808".
        // Setting the text inside the listener fires it again, but the cleaned value matches \d*,
        // so it stops there. Because it is registered before the initial setText, a saved port is
        // cleaned too.
        portField.textProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue.matches("\\d*")) {
                portField.setText(newValue.replaceAll("[^\\d]", ""));
            }
        });
        portField.setText(port != null ? port : "");

        VBox vBox = new VBox();
        HBox hBox = new HBox();
        hBox.getChildren().add(hostField);
        hBox.getChildren().add(portField);
        hBox.setSpacing(15);
        CheckBox checkBox = new CheckBox(ResourceBundleManager.getApplicationBundle().getString("useProxy"));
        checkBox.setSelected(isUseProxy);
        checkBox.setSelected(useProxy != null ? useProxy.equalsIgnoreCase("true") : false);

        TextField userField = new TextField();
        userField.setPromptText("User");
        userField.setStyle("-fx-background-color: #ffffff; -fx-border-color: #c7c7c7;");
        userField.setMinWidth(100);
        userField.setDisable(true);
        userField.setText(user != null ? user : "");
        UnmaskedPasswordField passField = new UnmaskedPasswordField();
        passField.setPromptText(ResourceBundleManager.getApplicationBundle().getString("password"));
        passField.setColorStyle("gray x-small");
        passField.setPrefWidth(155);
        passField.setDisable(true);
        passField.setText(pass != null ? pass : "");
        HBox hBoxAuth = new HBox();
        hBoxAuth.getChildren().add(userField);
        hBoxAuth.getChildren().add(passField);
        hBoxAuth.setSpacing(15);
        CheckBox authCheckBox = new CheckBox(ResourceBundleManager.getApplicationBundle().getString("authentication"));
        // Authentication starts ticked only when the proxy is on and a saved user exists. A saved
        // password alone does not tick it.
        authCheckBox.setSelected(isUseProxy && user != null && !user.isEmpty());
        userField.setDisable(!authCheckBox.isSelected());
        passField.setDisable(!authCheckBox.isSelected());
        // Toggling authentication enables or disables the credential fields and rechecks Apply,
        // now that user and password are required or no longer required.
        authCheckBox.setOnAction(event -> {
            userField.setDisable(!authCheckBox.isSelected());
            passField.setDisable(!authCheckBox.isSelected());
            dialogPane.lookupButton(ButtonType.OK).setDisable(isAnyFieldEmpty(checkBox.isSelected(), authCheckBox.isSelected(), hostField, portField, userField, passField));

        });
        authCheckBox.setDisable(!isUseProxy);

        // Toggling the proxy box always unticks authentication and disables the credential fields.
        // So a re-enabled proxy starts without credentials, although their text is kept.
        checkBox.setOnAction(event -> {
            portField.setDisable(!checkBox.isSelected());
            hostField.setDisable(!checkBox.isSelected());
            authCheckBox.setDisable(!checkBox.isSelected());
            authCheckBox.setSelected(false);
            userField.setDisable(true);
            passField.setDisable(true);
            dialogPane.lookupButton(ButtonType.OK).setDisable(isAnyFieldEmpty(checkBox.isSelected(), authCheckBox.isSelected(), hostField, portField, userField, passField));
        });
        vBox.getChildren().add(checkBox);
        vBox.getChildren().add(hBox);
        vBox.getChildren().add(authCheckBox);
        vBox.getChildren().add(hBoxAuth);
        vBox.setSpacing(15);

        //key events
        hostField.setOnKeyTyped(event -> {
            dialogPane.lookupButton(ButtonType.OK).setDisable(isAnyFieldEmpty(checkBox.isSelected(), authCheckBox.isSelected(), hostField, portField, userField, passField));
        });

        portField.setOnKeyTyped(event -> {
            dialogPane.lookupButton(ButtonType.OK).setDisable(isAnyFieldEmpty(checkBox.isSelected(), authCheckBox.isSelected(), hostField, portField, userField, passField));
        });

        hostField.setOnKeyTyped(event -> {
            dialogPane.lookupButton(ButtonType.OK).setDisable(isAnyFieldEmpty(checkBox.isSelected(), authCheckBox.isSelected(), hostField, portField, userField, passField));
        });

	    // The password control exposes its own key-typed hook, so password edits also update
	    // Apply.
	    passField.setExternalOnKeyTyped(event -> {
		    dialogPane.lookupButton(ButtonType.OK).setDisable(isAnyFieldEmpty(checkBox.isSelected(), authCheckBox.isSelected(), hostField, portField, userField, passField));
	    });
        dialogPane.setContent(vBox);

        dialogPane.setGraphic(null);
        dialogPane.setMinHeight(Region.USE_PREF_SIZE);

        dialogPane.getStylesheets().add(getClass().getResource("/styles/dialog-pane.css").toExternalForm());
        dialogPane.getStyleClass().add("dialog-pane");
        // The Alert's stage exists before it is shown, so it can be cast and styled here.
        // initStyle has to be called before showAndWait. The transparent stage and scene fill let
        // the stylesheet's rounded shape show through.
        Stage dialogStage = (Stage) dialogPane.getScene().getWindow();
        dialogStage.initStyle(StageStyle.TRANSPARENT);
        dialogPane.getScene().setFill(Color.TRANSPARENT);

        Button button = (Button) dialogPane.lookupButton(ButtonType.CANCEL);
        button.setText("Cancel");
        // Only the label changes, so pressing Apply still yields ButtonType.OK, which setupProxy
        // checks.
        button = (Button) dialogPane.lookupButton(ButtonType.OK);
        button.setText("Apply");
        button.setStyle("-fx-background-color: #e50a55;");
        button.setPrefWidth(230);

        // With the TRANSPARENT style the window has no title bar, so dragging is provided through
        // the pane.
        UndecoratedPanel.setUndecoratedPanelDragBehavior(dialogStage, dialogPane);

        // Blocks until the dialog closes, after which alert.getResult holds the pressed button.
        dialogStage.showAndWait();

        // Without authentication, user and password are returned as empty strings whatever was
        // typed in them.
        if (authCheckBox.isSelected()) {
            return new DialogReturn(hostField.getText(), portField.getText(), userField.getText(), passField.getText(), checkBox.isSelected(), (ButtonType) alert.getResult());
        } else {
            return new DialogReturn(hostField.getText(), portField.getText(), "", "", checkBox.isSelected(), (ButtonType) alert.getResult());
        }

    }

    /**
     * Returns true when Apply should be disabled. With the proxy off it always returns false, so
     * Apply stays usable for switching the proxy off. With it on, host or port being "" or exactly
     * one space disables Apply, for example host "proxy" with port "" gives true. User and
     * password are checked only when useAuthConfig is true, because && binds tighter than ||.
     */
    private boolean isAnyFieldEmpty(boolean useProxy, boolean useAuthConfig, TextField hostField, TextField portField, TextField userField, UnmaskedPasswordField passwordField) {

        if (!useProxy) {
            return false;
        }
        return (hostField.getText().equalsIgnoreCase("") || hostField.getText().equalsIgnoreCase(" ") || hostField.getText() == null) ||
			(portField.getText().equalsIgnoreCase("") || portField.getText().equalsIgnoreCase(" ") || portField.getText() == null) ||
			(useAuthConfig) && ((userField.getText() == null || userField.getText().equalsIgnoreCase(" ") || userField.getText().equalsIgnoreCase("")) ||
			passwordField.getText().equalsIgnoreCase("") || passwordField.getText().equalsIgnoreCase(" ") || passwordField.getText() == null);
    }
}
