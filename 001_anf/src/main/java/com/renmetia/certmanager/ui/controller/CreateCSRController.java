/*
 * Screen for requesting a new certificate. A dynamic form is validated, turned into request data
 * with per-request `.pfx` and `.csr` paths, and then a double PIN prompt starts CSR generation.
 * Generation runs on a daemon thread, and both success and failure are posted back to the JavaFX
 * thread, where the shared certificate list is updated and saved. `certificatesData` and
 * `certRequestData` are set in `nextButton` and shared by all the later steps.
 */
package com.renmetia.certmanager.ui.controller;

import anf.jfxclient.api.ActivatorPFX;
import anf.jfxclient.controllers.modules.CreateCSRControllerForm;
import anf.jfxclient.exceptions.CertCreatorActivationException;
import anf.jfxclient.log4j.Log4jFacade;
import anf.jfxclient.log4j.LogType;
import anf.jfxclient.messageDialog.DialogReturn;
import anf.jfxclient.messageDialog.MessageDialogFactoryImpl;
import anf.jfxclient.models.AvailableCertificatesData;
import anf.jfxclient.models.CertAuthData;
import anf.jfxclient.models.CertRequestData;
import anf.jfxclient.models.CertRequestDataTypeEnum;
import anf.jfxclient.models.CertState;
import anf.jfxclient.popupNotification.PopupNotificationFactory;
import anf.jfxclient.resourceBundle.ResourceBundleManager;
import anf.jfxclient.ui.formInputs.CertProfileMapper;
import anf.jfxclient.ui.formInputs.FormGenerator;
import anf.jfxclient.ui.formInputs.FormValidator;
import anf.jfxclient.util.CompilationDataUtil;

import com.renmetia.cert.generator.CertGenerationResult;
import com.renmetia.cert.request.model.CertRequest;
import com.renmetia.cert.request.model.impl.CertRequestImpl;
import com.renmetia.cert.validation.client.response.CertValidationMessage;
import com.jfoenix.controls.JFXButton;

import io.datafx.controller.flow.action.ActionMethod;

import java.io.File;
import java.util.Date;
import java.util.List;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CreateCSRController extends AbstractController{
    private final static Logger log = LogManager.getLogger(CreateCSRController.class);

    @FXML private HBox buttonsBox;
    @FXML private JFXButton cancelButton;
    @FXML private VBox categoriesList;
    @FXML private ScrollPane categoryListScrollPanel;
    @FXML private JFXButton nextButton;

    private FormGenerator formGenerator;
    private AvailableCertificatesData certificatesData;
    private CertRequestData certRequestData;
    /**
     * One generator instance per controller, used by the background CSR thread.
     */
    private ActivatorPFX activatorPFX = new ActivatorPFX();

    @Override
    public void init() {
        super.init();
        nextButton.setOnAction(event -> nextButton());
        cancelButton.setOnAction(event -> backButton());
        fillDynamicData();
        
    }

    public void backButton(){
        next(ActivatedCertsController.class);
    }

    /**
     * Nothing is created unless every form control passes validation.
     */
    public void nextButton(){

        List<String> errors = FormValidator.validate(formGenerator.getFormControls());
        // The errors are joined with "\n\n- ", so only the errors after the first one get a dash.
        // For example, ["a","b"] becomes "a\n\n- b".
        if(!errors.isEmpty())
            MessageDialogFactoryImpl.getMessageDialogFactory().generateAlertMessage(
                    String.join("\n\n- ",errors),
                    "Información inválida",
                    Alert.AlertType.ERROR
            );
        else{

            // Expects a certificate list to be registered in the context under this key
            // beforehand. The result is cast without a check.
            certificatesData = (AvailableCertificatesData)context.getRegisteredObject("AVAILABLE_CERT_DATA");

            // A millisecond timestamp names both the folder and the files. For example, id "12345"
            // gives "ANFCM repository/12345/12345.pfx" and ".../12345.csr" under the user app-data
            // directory.
            String id = "" + System.currentTimeMillis();

            File anfcmRepository = new File(CompilationDataUtil.getAppDataUserDir(), "ANFCM repository");
            File certRepository = new File(anfcmRepository, id);
            File pfxFile = new File(certRepository, id + ".pfx");
            File pkcs10File = new File(certRepository, id +".csr");

            // Creating the PFX's parent folder also creates the folder that holds the CSR, since
            // both files share it.
            pfxFile.getParentFile().mkdirs();

            CertAuthData userLogin = new CertAuthData(id, "", "");
            context.register("USER_LOGIN_DATA", userLogin);

            // The profile is mapped from the form's JSON before the request is built, because
            // `CertRequestImpl` reads `getCertProfile()`.
            formGenerator.setCertProfile(
                    CertProfileMapper.mapJsonNodeToCertProfile(formGenerator.getJsonNode(), formGenerator.getProfile()));
            CertRequest request = new CertRequestImpl(formGenerator.getProfile(), formGenerator.getCertProfile());
            certRequestData = new CertRequestData(userLogin, request);

            // The new request becomes the active entry in the shared certificate list.
            certificatesData.setActiveCertRequest(certRequestData);

            certRequestData.setPfx(pfxFile);
            certRequestData.setCsr(pkcs10File);
            certRequestData.setRequestType(CertRequestDataTypeEnum.PFX);

            initCreateCSR();
        }

    }

    private void initCreateCSR() {
        try{
            Log4jFacade.log(CreateCSRControllerForm.class, "Creando CSR " + certRequestData.getCertAuthData().getLocator(), LogType.DEBUG);

            // The state must be set before `createCSR`, because `processCreationInCourse` only
            // updates the table when it sees `CSR_MANUAL`.
            certRequestData.setCertState(CertState.CSR_MANUAL);
            createCSR();
        }catch (Exception e){
            Log4jFacade.logException(CreateCSRControllerForm.class, "Exception occurred", e);
            MessageDialogFactoryImpl.getMessageDialogFactory().generateAlertMessage(e.getMessage(), "activationError", Alert.AlertType.ERROR);
            // The exception is logged and shown in an alert, then still propagates to the caller.
            throw e;
        }
    }

    private void createCSR(){

        DialogReturn dialogReturn = MessageDialogFactoryImpl.getMessageDialogFactory().generateDoublePasswordDialog(
                ResourceBundleManager.getApplicationBundle().getString("pfxPin"),
                ResourceBundleManager.getApplicationBundle().getString("helpPIN"),
                ResourceBundleManager.getApplicationBundle().getString("pin"),
                ResourceBundleManager.getApplicationBundle().getString("writePIN"),
                ResourceBundleManager.getApplicationBundle().getString("createCSRButton"),
                ResourceBundleManager.getApplicationBundle().getString("cancelButton"),
                true);

        String pin = dialogReturn.getValue();
        String pin2 = dialogReturn.getValue2();

        // Proceeds only when OK is pressed and both entries are non-empty. Cancel or a blank entry
        // returns silently, leaving the form editable.
        if (dialogReturn.getSelectedOption() == ButtonType.OK && pin != null && ! pin.equalsIgnoreCase("") && pin2 != null && ! pin2.equalsIgnoreCase("")) {
            if (!pin.equals(pin2)) {
                MessageDialogFactoryImpl.getMessageDialogFactory().generateAlertMessage(
                        ResourceBundleManager.getApplicationBundle().getString("passwordsNotMatch"),
                        ResourceBundleManager.getApplicationBundle().getString("error"),
                        Alert.AlertType.ERROR);
            } else {
                certRequestData.setPin(pin.toCharArray());
                certRequestData.setCertProfile(formGenerator.getCertProfile());
                // Update certificates table
                processCreationInCourse();
                String threadName = "createCSRCert" + certRequestData.getCertAuthData().getLocator();
                // Generation runs off the JavaFX thread so the UI stays responsive. As a daemon
                // thread, it does not keep the JVM alive on exit.
                Thread createCSRThread = new Thread(() -> createCSRCert(pin, threadName));
                createCSRThread.setDaemon(true);
                createCSRThread.setName("createCSRCert" + certRequestData.getCertAuthData().getLocator());
                createCSRThread.start();
            }
        }
    }

    /**
     * Outcomes are handed to the JavaFX thread through `runLater` because they update dialogs and
     * the table. The rethrow then ends this worker thread.
     */
    private void createCSRCert(String pin, String threadName){
        try {

            CertGenerationResult result = activatorPFX.createCSRCert(
                    formGenerator.getCertProfile(), pin.toCharArray(),
                    certRequestData.getCsr(), certRequestData.getPfx()
            );
            Platform.runLater(() -> processCreationResult(result, pin));

        }catch (NullPointerException e) {
            Log4jFacade.logException(CreateCSRControllerForm.class, "Exception occurred", e);
            Platform.runLater(() -> processCreationResultError("ERR_SSL_GENERATION"));

            throw e;
        }catch (Exception e){
            Log4jFacade.logException(CreateCSRControllerForm.class, "Exception occurred", e);
            Platform.runLater(() -> processCreationResultError("ERR_SSL_GENERATION"));

            throw e;
        }

    }

    /**
     * Locks the form and both buttons so the request cannot be edited or resubmitted while
     * generation runs.
     */
    private void processCreationInCourse() {
        if (certRequestData.getCertState() == CertState.CSR_MANUAL) {
            certificatesData.updateCertificate(certRequestData);
        }

        String popupMsg = ResourceBundleManager.getApplicationBundle().getString("processCSR") + certRequestData.getCertAuthData().getLocator();
        Log4jFacade.log(CreateCSRControllerForm.class, "Empieza a mostrar NOTIFICACION", LogType.INFO);
        PopupNotificationFactory.getPopupNotificationFactory().generateInformationPopupNotification(
                ResourceBundleManager.getApplicationBundle().getString("appFullName"), popupMsg, this.stage);

        Log4jFacade.log(CreateCSRControllerForm.class, "Termina de mostrar NOTIFICACION " + popupMsg, LogType.INFO);
        formGenerator.setFormControlsInWait();
        nextButton.setDisable(true);
        cancelButton.setDisable(true);
    }

    /**
     * The key is resolved through the error-message bundle and the locator is appended. The state
     * is reset and the list saved, so the entry persists after a failure.
     */
    private void processCreationResultError(String msgKey) {
        Log4jFacade.log(CreateCSRControllerForm.class, "Creacion de CSR terminada con error" + msgKey, LogType.DEBUG);
        certRequestData.setCertState(CertState.CSR_MANUAL);

        certificatesData.saveChange();

        Log4jFacade.log(CreateCSRControllerForm.class, "Empieza a mostrar MENSAJE ERROR", LogType.ERROR);
        MessageDialogFactoryImpl.getMessageDialogFactory().generateAlertMessage(
                ResourceBundleManager.getErrorMessage(msgKey) + certRequestData.getCertAuthData().getLocator(),
                "Error al crear el CSR", Alert.AlertType.ERROR);

        Log4jFacade.log(CreateCSRControllerForm.class, "Empieza a mostrar MENSAJE ERROR " + ResourceBundleManager.getErrorMessage(msgKey) + certRequestData.getCertAuthData().getLocator(), LogType.ERROR);


    }

    /**
     * Success is decided only by a non-null self-signed certificate. Otherwise the first
     * validation message is used, which relies on that list having at least one entry.
     */
    private void processCreationResult(CertGenerationResult certGenerationResult, String pfxPin) {
        Log4jFacade.log(CreateCSRControllerForm.class, "creacion de csr terminada con exito" + certGenerationResult, LogType.DEBUG);

        if (certGenerationResult.getSelfSignedCert() != null) {
            certRequestData.setActivationDate(new Date());
            certRequestData.setCertState(CertState.CSR_MANUAL);
            certificatesData.saveChange();

        }else {
            String error = ((CertValidationMessage) certGenerationResult.getValidationMessages().get(0)).getInfo();
            Log4jFacade.log(CreateCSRControllerForm.class, error, LogType.ERROR);
            processCreationResultError(error);
            // Thrown after the error dialog, inside the `runLater` task on the JavaFX thread.
            throw new CertCreatorActivationException(error);
        }

    }

    /**
     * Builds a new generator over `categoriesList` each time it runs, replacing any previous form
     * state. It is reachable both from `init` and as a flow action.
     */
    @ActionMethod("fillDynamicData")
    public void fillDynamicData(){
        formGenerator = new FormGenerator(categoriesList);
        formGenerator.fillDynamicData();
        nextButton.setVisible(true);
        cancelButton.setVisible(true);
    }

    @Override
    public StackPane rootPane() {
        return null;
    }
}
