/*
 * Shows the CSR of the active certificate request in a read-only text area and offers four
 * actions: copy it to the system clipboard, save a copy to a chosen file, upload it, or cancel.
 * The request and its container are read from the AVAILABLE_CERT_DATA context object in init and
 * shared by every action. Upload runs on a background thread and its outcome is handed back to the
 * FX thread. There the request state becomes PENDING on success or CSR_MANUAL on failure, and the
 * container is saved. Saving and cancelling both end by leaving for the activated certificates
 * view and resetting the navigation menu and login panel.
 */
package anf.jfxclient.controllers.modules;

import anf.jfxclient.api.ActivatorPFX;
import anf.jfxclient.controllers.shared.LoginPanelController;
import anf.jfxclient.controllers.shared.NavigationMenuController;
import anf.jfxclient.controllers.viewController.ViewControllerImpl;
import anf.jfxclient.exceptions.CertCreatorActivationException;
import anf.jfxclient.fileChooser.FileChooserFactoryImpl;
import anf.jfxclient.log4j.Log4jFacade;
import anf.jfxclient.log4j.LogType;
import anf.jfxclient.messageDialog.MessageDialogFactoryImpl;
import anf.jfxclient.models.AvailableCertificatesData;
import anf.jfxclient.models.CertRequestData;
import anf.jfxclient.models.CertState;
import anf.jfxclient.popupNotification.PopupNotificationFactory;
import anf.jfxclient.resourceBundle.ResourceBundleManager;

import com.renmetia.cert.request.upload.client.response.CertUploadResponse;
import com.jfoenix.controls.JFXButton;

import io.datafx.controller.ViewController;
import io.datafx.controller.flow.action.ActionMethod;
import io.datafx.controller.flow.action.ActionTrigger;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.List;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;

import javax.annotation.PostConstruct;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

@ViewController(value = "/anf/jfxclient/views/modules/view_create_csr.fxml")
@SuppressWarnings("Duplicates")
public class CreateCSRController extends ViewControllerImpl {


    /**
     * Container of all requests; saveChange is called on it after each state change made to
     * certRequestData.
     */
    private AvailableCertificatesData certificatesData;

    private CertRequestData certRequestData;

    @FXML
    private TextArea csrTextArea;

    @FXML
    @ActionTrigger("copyButton")
    private JFXButton copyButton;

    @FXML
    @ActionTrigger("saveToFileButton")
    private JFXButton saveToFileButton;

    @FXML
    @ActionTrigger("uploadButton")
    private JFXButton uploadButton;

    @FXML
    @ActionTrigger("cancelButton")
    private JFXButton cancelButton;

    @PostConstruct
    public void init() {
        csrTextArea.setEditable(false);
        certificatesData = (AvailableCertificatesData) this.context.getRegisteredObject("AVAILABLE_CERT_DATA");
        certRequestData = certificatesData.getActiveCertRequest();

        // Without an active request the text area simply stays empty.
        if (certRequestData != null) {
            try {
                // The whole CSR file is read as UTF-8 text; an IOException is only logged, leaving
                // the area blank.
                String certBase64 = IOUtils.toString(certRequestData.getCsr().toURI(), Charset.forName("UTF-8"));
                csrTextArea.setText(certBase64);
            } catch (IOException e) {
                Log4jFacade.logException(CreateCSRController.class, e.getMessage(), e);
            }

        }
    }

    private ActivatorPFX activatorPFX = new ActivatorPFX();

    ////////////////// Action Methods  //////////////////////

    @ActionMethod("copyButton")
    public void copyButton() {
        // Uses the AWT system clipboard rather than the JavaFX one, with no owner to notify when
        // the contents are replaced.
        StringSelection stringSelection = new StringSelection(csrTextArea.getText());
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        clipboard.setContents(stringSelection, null);

        PopupNotificationFactory.getPopupNotificationFactory().generateSuccessPopupNotification(
                ResourceBundleManager.getApplicationBundle().getString("appFullName"),
                "Certificado copiado al portapapeles.",
                (Stage) this.context.getRegisteredObject("PRIMARY_STAGE"));
    }

    @ActionMethod("saveToFileButton")
    public void saveToFileButton() {
        File file = FileChooserFactoryImpl.getFileChooserFactory().generateSaveAsFileChooser(certRequestData.getCertAuthData().getLocator(), "csr",
                this.context);
        // Copying happens only if a target was chosen and the source CSR file still exists.
        if (file != null && certRequestData.getCsr().exists()) {
            try {
                FileUtils.copyFile(certRequestData.getCsr(), file);
                // Opens Windows Explorer with the saved file selected; this command exists only on
                // Windows, and an IOException from it is reported the same way as a copy failure.
                Runtime.getRuntime().exec("explorer.exe /select," + file.getAbsolutePath());
            } catch (IOException e) {
                MessageDialogFactoryImpl.getMessageDialogFactory().generateAlertMessage(e.getMessage(), "Error copiando el CSR", Alert.AlertType.ERROR);
                Log4jFacade.logException(CreateCSRController.class, e.getMessage(), e);
            }
        }

        // Runs whether the save succeeded, failed or was cancelled.
        navigateToView(ActivatedCertsModuleController.class, ActivatedCertsModuleController.class);


        executeHandleAction(NavigationMenuController.class, "notifyNoneActiveCertRequest");

        executeHandleAction(LoginPanelController.class, "clearDataAction");

    }

    @ActionMethod("uploadButton")
    public void uploadButton() {

        // Saves the container and shows the sending popup on the FX thread before the worker
        // starts.
        processUploadInCourse();
        // The thread name and the tracking key are built the same way, so the finally block
        // removes the same entry that is added below.
        String threadName = "uploadCSRCert" + certRequestData.getCertAuthData().getLocator();
        // The upload runs off the FX thread; results are handed back through Platform.runLater
        Thread createCSRThread = new Thread(() -> {
            try {
                // Sends the request's profile, PIN, CSR and PFX file. The result is processed
                // through Platform.runLater because processing updates controls and navigates.
                CertUploadResponse processUploadResult = activatorPFX.uploadCSRCert(certRequestData.getCertProfile(),
                        certRequestData.getPin(), certRequestData.getCsr(), certRequestData.getPfx());
                Platform.runLater(() -> {
                    processUploadResult(processUploadResult);
                });

            } catch (Exception e) {
                Log4jFacade.logException(CreateCSRController.class, e.getMessage(), e);
                Platform.runLater(() -> {
                    processUploadResultError(e.getMessage());
                });

            } finally {
                // APP_THREADS holds the names of running tasks; when removing this one leaves the
                // list empty, the JVM exits with status 0.
                List threads = (List) this.context.getRegisteredObject("APP_THREADS");
                threads.remove(threadName);
                if (threads.isEmpty()) {
                    System.exit(0);
                }
            }
        });
        // Daemon, so this thread alone does not keep the JVM running.
        createCSRThread.setDaemon(true);
        createCSRThread.setName("uploadCSRCert" + certRequestData.getCertAuthData().getLocator());
        ((List) this.context.getRegisteredObject("APP_THREADS")).add(threadName);
        createCSRThread.start();

    }

    ////////////// Aux Methods /////////////////////////////////

    private void processUploadInCourse() {
        certificatesData.saveChange();
        String popupMsg = ResourceBundleManager.getApplicationBundle().getString("sendingCsr");

        Log4jFacade.log(CreateCSRControllerForm.class, "Empieza a mostrar NOTIFICACION" , LogType.INFO);

        PopupNotificationFactory.getPopupNotificationFactory().generateInformationPopupNotification(
                ResourceBundleManager.getApplicationBundle().getString("appFullName"), popupMsg,
                (Stage) this.context.getRegisteredObject("PRIMARY_STAGE"));

        Log4jFacade.log(CreateCSRControllerForm.class, "Termina de mostrar NOTIFICACION " + popupMsg, LogType.INFO);
    }

    /**
     * msgKey is the server error or exception message and is translated through getErrorMessage
     * before display; the request falls back to CSR_MANUAL and is saved.
     */
    private void processUploadResultError(String msgKey) {
        Log4jFacade.log(CreateCSRControllerForm.class, "Subida de CSR terminada con error" + msgKey, LogType.DEBUG);
        certRequestData.setCertState(CertState.CSR_MANUAL);
        certificatesData.saveChange();

        Log4jFacade.log(CreateCSRControllerForm.class, "Empieza a mostrar MENSAJE ERROR", LogType.ERROR);

        String errorMsg = ResourceBundleManager.getErrorMessage(msgKey);

        MessageDialogFactoryImpl.getMessageDialogFactory().generateAlertMessage(
                errorMsg, "Error al enviar el certificado.",
                Alert.AlertType.ERROR);

        Log4jFacade.log(CreateCSRControllerForm.class, "Empieza a mostrar MENSAJE ERROR " +
                errorMsg + certRequestData.getCertAuthData().getLocator(), LogType.ERROR);
    }

    private void processUploadResult(CertUploadResponse certUploadResponse) {
        Log4jFacade.log(CreateCSRControllerForm.class, "creacion de csr terminada con exito." + certUploadResponse, LogType.DEBUG);
        // On success the activation date is set to now and the request becomes PENDING, then the
        // container is saved and the view changes.
        if (certUploadResponse.isSuccess()) {
            certRequestData.setActivationDate(new Date());
            certUploadResponse.getKeyHash();
            certRequestData.setCertState(CertState.PENDING);
            certificatesData.saveChange();

            navigateToView(ActivatedCertsModuleController.class, ActivationModuleDataController.class);
        } else {
            String error = certUploadResponse.getError();
            Log4jFacade.log(CreateCSRControllerForm.class, error, LogType.ERROR);
            // The error state is saved and the alert shown first, then the exception is thrown on
            // the FX thread.
            processUploadResultError(error);
            throw new CertCreatorActivationException(error);
        }
    }

    @ActionMethod("cancelButton")
    public void cancelButton() {
        // Same exit path as saveToFileButton, without writing any file.
        navigateToView(ActivatedCertsModuleController.class, ActivatedCertsModuleController.class);


        executeHandleAction(NavigationMenuController.class, "notifyNoneActiveCertRequest");

        executeHandleAction(LoginPanelController.class, "clearDataAction");
    }

}
