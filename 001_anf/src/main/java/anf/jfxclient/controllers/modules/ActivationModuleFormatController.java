/*
 * Collects what is needed to activate the active certificate request: either a PFX file with its
 * PIN or a smart card picked from a list, plus a CSR file location. It then calls the matching
 * activator. The two radio buttons switch between these modes by toggling pane visibility, and
 * each input change re-runs isAnyFieldEmpty to enable or disable the activate button. Activation
 * reads the shared AVAILABLE_CERT_DATA object from the flow context and fills its active
 * CertRequestData. On success it stores the request, resets the navigation menu and login panel,
 * and moves to the activated certificates view.
 */
package anf.jfxclient.controllers.modules;

import anf.jfxclient.api.ActivatorPFX;
import anf.jfxclient.api.ActivatorPKCS11;
import anf.jfxclient.api.ActivatorUtils;
import anf.jfxclient.controllers.shared.LoginPanelController;
import anf.jfxclient.controllers.shared.NavigationMenuController;
import anf.jfxclient.controllers.viewController.ViewControllerImpl;
import anf.jfxclient.controllers.visualComponents.UnmaskedPasswordField;
import anf.jfxclient.exceptions.CertCreatorDownloadJsonException;
import anf.jfxclient.fileChooser.IFileChooserFactory;
import anf.jfxclient.log4j.Log4jFacade;
import anf.jfxclient.messageDialog.MessageDialogFactoryImpl;
import anf.jfxclient.models.AvailableCertificatesData;
import anf.jfxclient.models.CertCreatorSmartCardData;
import anf.jfxclient.models.CertRequestData;
import anf.jfxclient.models.CertRequestDataTypeEnum;
import anf.jfxclient.models.CertState;
import anf.jfxclient.resourceBundle.ResourceBundleManager;

import com.renmetia.cert.activate.CertActivationResult;
import com.renmetia.cryptotoken.tkmanager.ManagerType;

import io.datafx.controller.ViewController;
import io.datafx.controller.flow.action.ActionMethod;
import io.datafx.controller.flow.action.ActionTrigger;

import java.io.File;
import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;

import javax.annotation.PostConstruct;

@ViewController(value = "/anf/jfxclient/views/modules/view_activation_module_format.fxml")
@SuppressWarnings("unused")
public class ActivationModuleFormatController extends ViewControllerImpl {

    @FXML
    private AnchorPane PFXPane;
    @FXML
    private AnchorPane STPane;
    @FXML
    private AnchorPane PFXPinPane;
    @FXML
    private TextField PFXLocationTextField;
    @FXML
    private TextField CSRLocationTextField;
    @FXML
    private UnmaskedPasswordField PFXPinPasswordField;
    /**
     * Raw ComboBox whose items are the CertCreatorSmartCardData objects loaded by isSTRadioButton;
     * activateCertButton casts the selection back to that type.
     */
    @FXML
    private ComboBox STComboBox;

    ////////////// API ///////////////////////////
    private ActivatorPFX activatorPFX = new ActivatorPFX();
    /**
     * Both activators and the utils object are built once per controller and reused for every
     * click.
     */
    private ActivatorPKCS11 activatorPKCS11 = new ActivatorPKCS11();
    private ActivatorUtils activationUtils = new ActivatorUtils();
    /////////////////////////////////////////////

    @FXML
    @ActionTrigger("activateCertButton")
    private Button activateCertButton;

    @FXML
    @ActionTrigger("isPFXRadioButtonAction")
    private RadioButton isPFXRadioButton;

    @FXML
    @ActionTrigger("isSTRadioButton")
    private RadioButton isSTRadioButton;

    @FXML
    @ActionTrigger("CSRLocationButton")
    private Button CSRLocationButton;

    @FXML
    @ActionTrigger("PFXLocationButton")
    private Button PFXLocationButton;

    @FXML
    @ActionTrigger("helpButtonSTCard")
    private Button helpButtonSTCard;

    @PostConstruct
    public void init() {
        // Starts disabled because every field is empty when the view opens; each listener below
        // re-runs the same emptiness check so the button follows the inputs.
        activateCertButton.setDisable(true);
        PFXLocationTextField.setOnKeyTyped(event -> activateCertButton.setDisable(isAnyFieldEmpty()));
        CSRLocationTextField.setOnKeyTyped(event -> activateCertButton.setDisable(isAnyFieldEmpty()));
        PFXPinPasswordField.setExternalOnKeyTyped(event -> activateCertButton.setDisable(isAnyFieldEmpty()));

        // A smart card is chosen by selection rather than typing, so the combo box reacts to its
        // action event instead of key events.
        STComboBox.setOnAction(event -> activateCertButton.setDisable(isAnyFieldEmpty()));
    }

    @ActionMethod("activateCertButton")
    public void activateCertButton() {
        // Any failure is logged, shown in an error alert and then rethrown. This includes a
        // missing context object or active request, an unknown smart card type, or an unsuccessful
        // upload response.
        try {
            System.out.println("Activando certificado");

            // Requires AVAILABLE_CERT_DATA to be registered in the flow context with a non-null
            // active request.
            AvailableCertificatesData certificatesData = (AvailableCertificatesData) context.getRegisteredObject("AVAILABLE_CERT_DATA");
            CertRequestData certRequestData = certificatesData.getActiveCertRequest();

            // The CSR path and the NEW state are written onto the shared request before
            // activation, so they remain on it even when activation fails.
            certRequestData.setCsr(new File(CSRLocationTextField.getText()));
            certRequestData.setCertState(CertState.NEW);


            CertActivationResult activationResult;

            if (isPFXRadioButton.isSelected()) {
                certRequestData.setRequestType(CertRequestDataTypeEnum.PFX);
                certRequestData.setPfx(new File(PFXLocationTextField.getText()));
                // The second argument joins the two one-time codes as strings, for example SMS
                // code 1234 and email code 5678 give 12345678.
                activationResult = activatorPFX.activatePFXCert(certRequestData.getCertAuthData().getLocator(),
                        certRequestData.getCertAuthData().getSmsCode() + certRequestData.getCertAuthData().getEmailCode(),
                        PFXPinPasswordField.getText().toCharArray(), certRequestData.getCsr(),
                        certRequestData.getPfx());

            } else {
                certRequestData.setRequestType(CertRequestDataTypeEnum.PKCS11);
                // Type and serial come from the selected card; the stored type string must equal a
                // ManagerType constant name or valueOf below throws IllegalArgumentException.
                certRequestData.setSmartCardType(((CertCreatorSmartCardData) STComboBox.getValue()).getType());
                certRequestData.setSerialNumber(((CertCreatorSmartCardData) STComboBox.getValue()).getSerialNumber());

                activationResult = activatorPKCS11.activatePKCS11Cert(certRequestData.getCertAuthData().getLocator(),
                        certRequestData.getCertAuthData().getSmsCode() + certRequestData.getCertAuthData().getEmailCode(),
                        certRequestData.getCsr(), ManagerType.valueOf(certRequestData.getSmartCardType()),
                        certRequestData.getSerialNumber());
            }
            // Only the upload response decides success; the request is updated in the container
            // only on this branch.
            if (activationResult.getUploadResponse().isSuccess()) {
                certificatesData.updateCertificate(certRequestData);

                // The request is finished, so the navigation menu is told there is no active
                // request and login data is cleared before the view changes.
                executeHandleAction(NavigationMenuController.class, "notifyNoneActiveCertRequest");

                executeHandleAction(LoginPanelController.class, "clearDataAction");
                navigateToView(ActivatedCertsModuleController.class, ActivatedCertsModuleController.class);

                MessageDialogFactoryImpl.getMessageDialogFactory().generateAlertMessage(
                        ResourceBundleManager.getExceptionsBundle().getString("theRequest") +
                                certRequestData.getCertAuthData().getLocator() + " " +
                                ResourceBundleManager.getExceptionsBundle().getString("hasBeenActivated"),
                        "activationSuccess", Alert.AlertType.INFORMATION);
            } else {
                System.out.println(activationResult.getUploadResponse().getError());
                // An unsuccessful response becomes an exception so the catch below reports it like
                // any other error.
                throw new CertCreatorDownloadJsonException (activationResult.getUploadResponse().getError());
            }

        } catch (Exception e) {
            Log4jFacade.logException(ActivationModuleFormatController.class, "Exception occurred", e);
            MessageDialogFactoryImpl.getMessageDialogFactory().generateAlertMessage(e.getMessage(), "activationError", Alert.AlertType.ERROR);
            throw e;
        }
    }

    /**
     * A field that is not editable never counts as empty, so a locked field cannot keep the button
     * disabled.
     */
    private boolean isAnyFieldEmpty() {
        if (isPFXRadioButton.isSelected()) {
            return (PFXLocationTextField.getText().equalsIgnoreCase("") && PFXLocationTextField.isEditable()) ||
                    (PFXPinPasswordField.getText().equalsIgnoreCase("") && PFXLocationTextField.isEditable()) ||
                    (CSRLocationTextField.getText().equalsIgnoreCase("") && CSRLocationTextField.isEditable());
        } else {
            // In smart card mode no selection, or a selection whose toString is empty, counts as
            // missing, as does an editable empty CSR path.
            return (STComboBox.getValue() == null || STComboBox.getValue().toString().isEmpty()) ||
                    ((CSRLocationTextField.getText().equalsIgnoreCase("") && CSRLocationTextField.isEditable()));
        }
    }

    @ActionMethod("isPFXRadioButtonAction")
    public void isPFXRadioButtonAction() {
        setPFXSelected(true);
    }

    @ActionMethod("isSTRadioButton")
    public void isSTRadioButton() {
        setPFXSelected(false);
        // Reloads the card list on every click; clearing first keeps repeated clicks from
        // duplicating entries.
        List<CertCreatorSmartCardData> smartCardsList = activationUtils.getSmartCardTypes();
        STComboBox.getItems().clear();
        STComboBox.getItems().addAll(smartCardsList);
    }

    /**
     * Keeps the two radio buttons mutually exclusive by hand and shows only the panes of the
     * chosen mode; the PIN pane follows the PFX pane.
     */
    private void setPFXSelected(boolean isPFXSelected) {
        isSTRadioButton.setSelected(!isPFXSelected);
        isPFXRadioButton.setSelected(isPFXSelected);
        STPane.setVisible(!isPFXSelected);
        PFXPane.setVisible(isPFXSelected);
        PFXPinPane.setVisible(isPFXSelected);
    }

    @ActionMethod("CSRLocationButton")
    public void CSRLocationButton() {
        showSaveAsFileChooser("csr", CSRLocationTextField);
    }

    @ActionMethod("PFXLocationButton")
    public void PFXLocationButton() {
        showSaveAsFileChooser("pfx", PFXLocationTextField);
    }

    /**
     * The pfx parameter is the file type handed to the chooser, "csr" or "pfx", along with the
     * active request's locator. A cancelled chooser returns null and leaves the field unchanged,
     * but the button state is still recomputed.
     */
    private void showSaveAsFileChooser(String pfx, TextField textField) {
        AvailableCertificatesData certificatesData = (AvailableCertificatesData) context.getRegisteredObject("AVAILABLE_CERT_DATA");
        CertRequestData certRequestData = certificatesData.getActiveCertRequest();
        String locator = certRequestData.getCertAuthData().getLocator();

        File selectedFile = IFileChooserFactory.getFileChooserFactory().generateSaveAsFileChooser(locator, pfx, context);

        if (selectedFile != null) {
            textField.setText(selectedFile.getPath());
        }
        activateCertButton.setDisable(isAnyFieldEmpty());
    }

    @ActionMethod("helpButtonSTCard")
    public void helpButtonSTCard() {
        // Only prints to standard output; no help is shown.
        System.out.println("se apreto button help");
    }


}
