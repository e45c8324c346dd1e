package anf.jfxclient.controllers.shared;

import anf.jfxclient.api.SmsRequiredService;
import anf.jfxclient.controllers.viewController.ViewControllerImpl;
import anf.jfxclient.controllers.visualComponents.UnmaskedPasswordField;
import anf.jfxclient.messageDialog.MessageDialogFactoryImpl;
import anf.jfxclient.models.AvailableCertificatesData;
import anf.jfxclient.models.CertAuthData;
import anf.jfxclient.resourceBundle.ResourceBundleManager;

import com.jfoenix.controls.JFXButton;

import io.datafx.controller.ViewController;
import io.datafx.controller.flow.action.ActionMethod;
import io.datafx.controller.flow.action.ActionTrigger;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.Cursor;
import javafx.scene.control.Alert;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.text.Font;
import javafx.stage.Stage;

import javax.annotation.PostConstruct;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Controller class for Login Panel views in charge of the user authentication.
 * 
 * @see ViewControllerImpl
 * @see UnmaskedPasswordField
 * 
 */
@ViewController(value = "/anf/jfxclient/views/shared/view_login_panel.fxml")
public class LoginPanelController extends ViewControllerImpl {
	// log4j
	private static final Logger log = LogManager
			.getLogger(LoginPanelController.class);

	@FXML
	Label copyrightLabel;
	@FXML
	Label smsLabel;
	
	/**
	 * Each key typed in the locator field submits one SMS lookup here, so the network call never
	 * runs on the FX thread.
	 */
	ExecutorService service = Executors.newCachedThreadPool();
			
	private SmsRequiredService smsRequiredService = new SmsRequiredService();

	@FXML
	private Hyperlink ANFHyperlink;
	@FXML
	private Hyperlink TrustHyperlink;
	@FXML
	private TextField locatorTextField;
	@FXML
	private UnmaskedPasswordField smsPasswordField;
	@FXML
	private UnmaskedPasswordField emailPasswordField;
	@FXML
	private MenuButton localButton;
	
	@FXML
	@ActionTrigger("esLocalButton")
	private MenuItem esLocalButton;
	@FXML
	@ActionTrigger("enLocalButton")
	private MenuItem enLocalButton;
	@FXML
	@ActionTrigger("catLocalButton")
	private MenuItem catLocalButton;
	@FXML
	@ActionTrigger("frLocalButton")
	private MenuItem frLocalButton;
	@FXML
	@ActionTrigger("itLocalButton")
	private MenuItem itLocalButton;
	@FXML
	@ActionTrigger("deLocalButton")
	private MenuItem deLocalButton;

	@FXML
	@ActionTrigger("activateCertificateAction")
	private JFXButton activateButton;

	// FXML component methods ----------------------------------------------

	/**
	 * Controller initializer, it gets the actual year to show in the copyright
	 * label, then selects or disables the activate certification button
	 * depending on the available certificates state, then sets an on key typed
	 * event listener for the locator text field, then sets on key typed event
	 * listeners for the password fields and finally, sets actions for the
	 * hyperlinks.
	 * 
	 * @see #setupLanguage()
	 * @see #isAnyFieldEmpty()
	 * @see #setOnPasswordFieldKeyTyped(UnmaskedPasswordField)
	 * @see #showDocument(String)
	 */
	@PostConstruct
	public void init() {
		// The year is passed as a string so MessageFormat inserts it as-is instead of formatting
		// it as a number with a grouping separator.
		int actualYear = Calendar.getInstance().get(Calendar.YEAR);
		String copyrightText = ResourceBundleManager.getApplicationBundle()
				.getString("copyright");
		String copyrightTextWithActualYear = MessageFormat.format(copyrightText,
				"" + actualYear);

		// HEADER ---------------------------------------------------------
		copyrightLabel.setText(copyrightTextWithActualYear);

		setupLanguage();

		// auto-complete data if there's an active cert request.
		AvailableCertificatesData certificatesData = (AvailableCertificatesData) this.context
				.getRegisteredObject("AVAILABLE_CERT_DATA");
		// Fields are prefilled only for a request that exists and has no activation date yet; in
		// every other case the activate button starts disabled.
		if (certificatesData != null
				&& certificatesData.getActiveCertRequest() != null
				&& certificatesData.getActiveCertRequest().getActivationDate() == null) {
			CertAuthData certAuthData = ((AvailableCertificatesData) this.context
					.getRegisteredObject("AVAILABLE_CERT_DATA"))
					.getActiveCertRequest().getCertAuthData();
			this.emailPasswordField.setText(certAuthData.getEmailCode());
			this.smsPasswordField.setText(certAuthData.getSmsCode());
			this.locatorTextField.setText(certAuthData.getLocator());
			this.activateButton.setDisable(false);
		} else {
			this.activateButton.setDisable(true);
		}

		// disable activate button when any text field is empty
		this.locatorTextField.setOnKeyTyped(event -> {
			// Checked right away with the current SMS visibility, and again once the lookup below
			// may have changed it.
			activateButton.setDisable(isAnyFieldEmpty());

			// make text unbold for prompt text
			if (this.locatorTextField.getText().isEmpty()) {
				// An empty field shows its prompt text, which is styled light italic; typed text
				// is extra bold.
				this.locatorTextField.setFont(Font.font("Open Sans Light Italic",
						19));
			} else {
				this.locatorTextField.setFont(Font.font(
						"Open Sans Extrabold",
						19));
			}
			
			//check if the client requires SMS password
			String locator = this.locatorTextField.getText();
			this.service.execute(() -> {
				try {
					boolean hasSMSPAss = this.smsRequiredService.isSMSPasswordRequired(
							locator);
					// Visibility changes must go back to the FX thread.
					Platform.runLater(() -> {
						if(!hasSMSPAss) {
							this.smsLabel.setVisible(false);
							this.smsPasswordField.setVisible(false);
						} else {
							this.smsLabel.setVisible(true);
							this.smsPasswordField.setVisible(true);
						}
						// Rechecked because a hidden SMS field no longer counts as empty.
						activateButton.setDisable(isAnyFieldEmpty());
					});
				} catch (Exception e) {
					log.error("error comprobando si requiere SMS", e);
					// A failed lookup leaves the SMS field's visibility as it was and only shows
					// an error alert.
					Platform.runLater(() -> MessageDialogFactoryImpl
						.getMessageDialogFactory().generateAlertMessage(e.getMessage(),
								"ERR_CERT_CREATOR_CONNECTION",
								Alert.AlertType.ERROR));
				}
			});
		});

		setOnPasswordFieldKeyTyped(this.smsPasswordField);
		setOnPasswordFieldKeyTyped(this.emailPasswordField);

		// the hyperlinks open their tooltip url in the browser
		this.ANFHyperlink.setTooltip(new Tooltip(ResourceBundleManager
				.getApplicationBundle().getString("anfURL")));
		// The tooltip text is the address opened, so the shown address and the target are always
		// the same string.
		this.ANFHyperlink.setOnAction(event -> showDocument(this.ANFHyperlink
				.getTooltip().getText()));
		
		this.TrustHyperlink.setTooltip(new Tooltip(ResourceBundleManager
				.getApplicationBundle().getString("secureURL")));
		this.TrustHyperlink.setOnAction(event -> showDocument(this.TrustHyperlink
				.getTooltip().getText()));
	}

	/**
	 * Attempts to open the web site url in the desktop browser.
	 * 
	 * @param link
	 *            String representing the url to be opened.
	 * 
	 * @return a <code>null</code> object.
	 */
	private Object showDocument(String link) {
		// Does nothing for an empty link or when browsing isn't supported; open failures are only
		// logged, and the result is always null.
		if (!link.isEmpty() && Desktop.isDesktopSupported()) {
			if (Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {

				try {
					Desktop.getDesktop().browse(new URI(link));
				} catch (IOException | URISyntaxException e) {
					log.error(e);
				}
			}
		}

		return null;
	}

	/**
	 * Matches the bundle's "language" value case-insensitively; with no match the image stays null
	 * and the button shows an empty graphic.
	 */
	private void setupLanguage() {
		String language = ResourceBundleManager.getApplicationBundle()
				.getString("language");
		Image imageIcon = null;
		if (language.equalsIgnoreCase("English")) {
			imageIcon = new Image(getClass().getResourceAsStream(
					"/manager/images/enIcon.png"));
		} else if (language.equalsIgnoreCase("Español") || language.equalsIgnoreCase("Español")) {
			imageIcon = new Image(getClass().getResourceAsStream(
					"/manager/images/esIcon.png"));
		} else if (language.equalsIgnoreCase("Català")|| language.equalsIgnoreCase("Català")) {
			imageIcon = new Image(getClass().getResourceAsStream(
					"/manager/images/catIcon.png"));
		} else if (language.equalsIgnoreCase("Italiano")) {
			imageIcon = new Image(getClass().getResourceAsStream(
					"/manager/images/itIcon.png"));	
		} else if (language.equalsIgnoreCase("Français")|| language.equalsIgnoreCase("Français")) {
			imageIcon = new Image(getClass().getResourceAsStream(
					"/manager/images/frIcon.png"));
		} else if (language.equalsIgnoreCase("Deutsch") ) {
			imageIcon = new Image(getClass().getResourceAsStream(
					"/manager/images/deIcon.png"));
		}
		
		// Whatever the language, the icon is scaled to 20 by 20.
		ImageView esIconView = new ImageView(imageIcon);

		esIconView.setFitWidth(20);
		esIconView.setFitHeight(20);

		this.localButton.setGraphic(esIconView);
	}

	/**
	 * Change Spanish to current language.
	 */
	@ActionMethod("esLocalButton")
	public void esLocalButton() {
		ResourceBundleManager.changeLanguage("es");
	}

	/**
	 * Change English to current language.
	 */
	@ActionMethod("enLocalButton")
	public void enLocalButton() {
		ResourceBundleManager.changeLanguage("en");
	}
	
	/**
	 * Change Català to current language.
	 */
	@ActionMethod("catLocalButton")
	public void catLocalButton() {
		ResourceBundleManager.changeLanguage("ca");
	}
	
	/**
	 * Change Français to current language.
	 */
	@ActionMethod("frLocalButton")
	public void frLocalButton() {
		ResourceBundleManager.changeLanguage("fr");
	}
	
	/**
	 * Change Italiano to current language.
	 */
	@ActionMethod("itLocalButton")
	public void itLocalButton() {
		ResourceBundleManager.changeLanguage("it");
	}
	
	/**
	 * Change Deutsch to current language.
	 */
	@ActionMethod("deLocalButton")
	public void deLocalButton() {
		ResourceBundleManager.changeLanguage("de");
	}

	@ActionMethod("activateCertificateAction")
	public void activateCertificateAction() {
		// The field values are read and the button and cursor changed on the FX thread; the
		// request itself runs on its own thread so the window stays responsive.
		Platform.runLater(()-> {
			activateButton.setDisable(true);
			((Stage) this.context.getRegisteredObject("PRIMARY_STAGE"))
				.getScene().setCursor(Cursor.WAIT);
			// Values are trimmed before sending, though the empty check works on the raw text.
			CertAuthData userLogin = new CertAuthData(this.locatorTextField
					.getText().trim(), this.smsPasswordField.getText()
					.trim(), this.emailPasswordField.getText().trim());
			Thread requestThread = new Thread(() -> {
				// Registered before the flow action runs, so it is in the context when that action
				// executes.
				this.context.register("USER_LOGIN_DATA", userLogin);
				executeHandleActionByFlowName(
						"MAIN_FLOW", "fillRequestData");

				// The button and cursor are restored only after the flow action returns.
				Platform.runLater(() -> {
					this.activateButton.setDisable(false);
					((Stage) this.context.getRegisteredObject("PRIMARY_STAGE"))
						.getScene().setCursor(Cursor.DEFAULT);
				});
			});

			requestThread.start();
		});
		
	}

	/**
	 * Checks if all text fields are filled.
	 * 
	 * @return true if locator, email or SMS text fiels are empty. 
	 */
	private boolean isAnyFieldEmpty() {
		// Read-only fields never count as empty, and the SMS field counts only while it is
		// visible.
		return (this.locatorTextField.getText().equalsIgnoreCase("") && this.locatorTextField
				.isEditable())
				|| (this.emailPasswordField.getText().equalsIgnoreCase("") && this.emailPasswordField
						.isEditable())
				|| (this.smsPasswordField.getText().equalsIgnoreCase("") && this.smsPasswordField
						.isEditable() &&  this.smsPasswordField.isVisible());
	}

	/**
	 * Sets an <code>onKeyTyped</code> event lister on a specific
	 * UnmaskedPasswordField to disable or enable the "activate" button.
	 * 
	 * @param passwordField
	 */
	private void setOnPasswordFieldKeyTyped(UnmaskedPasswordField passwordField) {
		// Runs on every key typed in the given field.
		passwordField.setExternalOnKeyTyped(event -> {
			activateButton.setDisable(isAnyFieldEmpty());
		});
	}

	// Text fields clear methods -------------------------------------

	/**
	 * Clear all authentication information input text field in order to start
	 * new certificate activation.
	 */
	@ActionMethod("clearDataAction")
	public void clearDataAction() {
		// Setting the text from code does not fire the key typed handler, so the font and the
		// button state are reset here by hand.
		this.locatorTextField.setText("");
		// make text unbold for prompt text
		this.locatorTextField.setFont(Font.font("Open Sans Light Italic",
				19));
		this.smsPasswordField.clear();
		this.emailPasswordField.clear();
		this.activateButton.setDisable(true);
	}
}
