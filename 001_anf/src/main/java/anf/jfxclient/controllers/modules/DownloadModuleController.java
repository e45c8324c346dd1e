/*
 * Shows a screen that takes a PFX PIN and downloads the issued certificate for the request the
 * previous view registered under CERT_DATA_TO_PROCESS. init labels the screen with the request's
 * locator and keeps the download button disabled until the PIN field has text. downloadButton
 * starts a background download through IssuedCertDownloader and navigates back to the
 * activated-certificates view without waiting. On success the worker marks the request DOWNLOADED,
 * saves the shared AvailableCertificatesData and posts a success popup and a second navigation to
 * the JavaFX thread.
 */
package anf.jfxclient.controllers.modules;

import anf.jfxclient.api.IssuedCertDownloader;
import anf.jfxclient.controllers.viewController.ViewControllerImpl;
import anf.jfxclient.controllers.visualComponents.UnmaskedPasswordField;
import anf.jfxclient.exceptions.CertCreatorDownloadException;
import anf.jfxclient.log4j.Log4jFacade;
import anf.jfxclient.messageDialog.MessageDialogFactoryImpl;
import anf.jfxclient.models.AvailableCertificatesData;
import anf.jfxclient.models.CertRequestData;
import anf.jfxclient.models.CertState;
import anf.jfxclient.popupNotification.PopupNotificationFactory;
import anf.jfxclient.resourceBundle.ResourceBundleManager;

import com.jfoenix.controls.JFXButton;

import io.datafx.controller.ViewController;
import io.datafx.controller.flow.action.ActionMethod;
import io.datafx.controller.flow.action.ActionTrigger;
import io.datafx.controller.flow.action.LinkAction;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.stage.Stage;

import javax.annotation.PostConstruct;

@ViewController (value = "/anf/jfxclient/views/modules/view_download_module.fxml")
public class DownloadModuleController extends ViewControllerImpl {

    // Null when nothing was registered; the label then stays unset and downloadData throws
    // CertCreatorDownloadException.
    CertRequestData certificateData;
    private IssuedCertDownloader issuedCertDownloader = new IssuedCertDownloader();
    @FXML
    private Label locatorLabel;
    @FXML
    private UnmaskedPasswordField PFXPinPasswordField;
    @FXML
    @LinkAction (value = ActivatedCertsModuleController.class)
    private JFXButton cancelButton;
    @FXML
    @ActionTrigger("downloadButton")
    private JFXButton downloadButton;
    
    /**
     * Initializes the controller class.
     */
    @PostConstruct
    public void init() {
        // Handed over through the flow context by the view that navigated here; a colon is
        // appended to the locator for display.
        certificateData = (CertRequestData)context.getRegisteredObject("CERT_DATA_TO_PROCESS");
        if (certificateData != null) {
            locatorLabel.setText(certificateData.getCertAuthData().getLocator()+":");
        }
        //Al inicializar el form el boton OK debe estar deshabilitado
        downloadButton.setDisable(true);

        //Cada vez que se escriba algun caracter en los fields, se chequea el estado de los fields y habilita o no el boton OK
        PFXPinPasswordField.setExternalOnKeyTyped(event -> { downloadButton.setDisable( isAnyFieldEmpty()); });

    }
    
    @ActionMethod("downloadButton")
    public void downloadButton(){
        
        downloadData();
        // Navigation happens as soon as the thread starts, before the download finishes; the
        // worker navigates again on success.
        navigateToView(ActivatedCertsModuleController.class, ActivatedCertsModuleController.class);
    }
    
    private void downloadData(){

        try {

            if(certificateData != null){
            
                PopupNotificationFactory.getPopupNotificationFactory().generateInformationPopupNotification(ResourceBundleManager.getApplicationBundle().getString("appFullName"), ResourceBundleManager.getApplicationBundle().getString("downloadRequest")+certificateData.getCertAuthData().getLocator(), (Stage)context.getRegisteredObject("PRIMARY_STAGE"));

                System.out.println("Descargando certificado: "+certificateData.getCertAuthData().getLocator());

                // Read on the JavaFX thread and captured as final so the worker lambda can use it.
                final String pin = PFXPinPasswordField.getText();

                // The download runs on a separate thread so the UI stays responsive; this method
                // returns once the thread has started.
                new Thread(() -> {

                    try {
                        // Uses the PFX and CSR files stored on the request; the state change and
                        // save happen only if this call returns normally.
                        issuedCertDownloader.downloadEmittedCert(certificateData.getPfx(), certificateData.getCsr(), pin);
                        certificateData.setCertState(CertState.DOWNLOADED);
                        AvailableCertificatesData certData = (AvailableCertificatesData)context.getRegisteredObject("AVAILABLE_CERT_DATA");
                        certData.saveChange();

                        // Posted with Platform.runLater because this lambda runs on the worker
                        // thread.
                        Platform.runLater(() -> {

                            PopupNotificationFactory.getPopupNotificationFactory().generateSuccessPopupNotification(ResourceBundleManager.getApplicationBundle().getString("appFullName"), ResourceBundleManager.getExceptionsBundle().getString("hasBeenDownloaded")+certificateData.getCertAuthData().getLocator()+".", (Stage)context.getRegisteredObject("PRIMARY_STAGE"));
                            navigateToView(ActivatedCertsModuleController.class, ActivatedCertsModuleController.class);
                        });
                    }
                    catch (RuntimeException runtimeEx){

                        Log4jFacade.logException(DownloadModuleController.class, "Exception occurred", runtimeEx);
                        MessageDialogFactoryImpl.getMessageDialogFactory().generateAlertMessage(runtimeEx.getMessage(), "downloadError", Alert.AlertType.ERROR);
                        throw runtimeEx;
                    }
                    catch (Throwable ex) {

                        Log4jFacade.logException(DownloadModuleController.class, "Exception occurred", ex);
                        MessageDialogFactoryImpl.getMessageDialogFactory().generateAlertMessage(ex.getMessage(), "downloadError", Alert.AlertType.ERROR);
                    }
                }).start();
            }
            else{

                throw new CertCreatorDownloadException();
            }
        }
        catch (RuntimeException e) {

            Log4jFacade.logException(DownloadModuleController.class, "Exception occurred", e);
            MessageDialogFactoryImpl.getMessageDialogFactory().generateAlertMessage(e.getMessage(), "downloadError", Alert.AlertType.ERROR);
            throw e;
        }
        catch (Exception e) {

            Log4jFacade.logException(DownloadModuleController.class, "Exception occurred", e);
            MessageDialogFactoryImpl.getMessageDialogFactory().generateAlertMessage(e.getMessage(), "downloadError", Alert.AlertType.ERROR);
            throw e;
        }
    }
    
    // True only when the PIN field holds no characters, so whitespace alone counts as filled.
    private boolean isAnyFieldEmpty() {
        
        return PFXPinPasswordField.getText().equalsIgnoreCase("");
    }

}
