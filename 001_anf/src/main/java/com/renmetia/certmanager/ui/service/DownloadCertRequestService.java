/*
 * Downloads an issued certificate for the request matching a locator, either into a PIN-protected
 * PFX container or onto a smart card, and reports progress and outcome to the user. downloadData
 * looks up the request, registers it in the shared flow context, marks it as downloading and hands
 * the blocking download to a daemon thread through initAsyncDownload. Results return to the JavaFX
 * thread via Platform.runLater. On success processDownloadResult marks the request downloaded,
 * clears DOWNLOAD_FLOW, saves the data and runs the optional onFinish callback. On failure
 * processDownloadResultError either rolls the state back or, in an import flow, discards the
 * imported entry.
 */
package com.renmetia.certmanager.ui.service;

import anf.jfxclient.api.IssuedCertDownloader;
import anf.jfxclient.controllers.modules.ActivatedCertsModuleController;
import anf.jfxclient.exceptions.CertCreatorDownloadException;
import anf.jfxclient.log4j.Log4jFacade;
import anf.jfxclient.messageDialog.DialogReturn;
import anf.jfxclient.messageDialog.MessageDialogFactoryImpl;
import anf.jfxclient.models.AvailableCertificatesData;
import anf.jfxclient.models.CertRequestData;
import anf.jfxclient.models.CertRequestDataTypeEnum;
import anf.jfxclient.models.CertState;
import anf.jfxclient.models.DownloadCertificateResult;
import anf.jfxclient.popupNotification.PopupNotificationFactory;
import anf.jfxclient.resourceBundle.ResourceBundleManager;
import anf.jfxclient.util.CompilationDataUtil;
import anf.jfxclient.util.FileUtils;
import anf.jfxclient.util.StringUtils;

import com.renmetia.cryptotoken.tkmanager.ManagerType;

import io.datafx.controller.flow.context.ViewFlowContext;

import java.io.File;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DownloadCertRequestService {
    private static final Logger log = LogManager.getLogger(DownloadCertRequestService.class);

    /**
     * Window that the popup notifications are attached to.
     */
    private Stage stage;
    /**
     * Flow context shared with other screens: read for DOWNLOAD_FLOW, SECRET_PIN and
     * AVAILABLE_CERT_DATA, and written with CERT_DATA_TO_PROCESS and DOWNLOAD_FLOW.
     */
    private ViewFlowContext context;
    private IssuedCertDownloader issuedCertDownloader;
    /**
     * Optional callback run on the JavaFX thread after a successful result has been processed; it
     * is not run on the error path.
     */
    private Runnable onFinish;

    public DownloadCertRequestService(Stage stage, ViewFlowContext context, IssuedCertDownloader issuedCertDownloader) {
        this.stage = stage;
        this.context = context;
        this.issuedCertDownloader = issuedCertDownloader;
    }

    /**
     * The callback is read only when a successful result is processed, so it may be set any time
     * before the background download finishes.
     */
    public void setOnFinish(Runnable onFinish) {
        this.onFinish = onFinish;
    }

    /**
     * Runs on the caller's thread until the background download starts; any exception up to then,
     * including an unknown locator, is logged and rethrown wrapped in
     * CertCreatorDownloadException. Exceptions raised inside the background task never reach this
     * catch and are handled in initAsyncDownload instead.
     */
    public void downloadData(AvailableCertificatesData certificatesData, String locator) {
        try {
            CertRequestData certRequestData = certificatesData.getCertRequestDataByLocator(locator);
            if (certRequestData == null) {
                throw new CertCreatorDownloadException();
            }
            // Registered before any download starts, so other views can see which request is being
            // processed.
            context.register("CERT_DATA_TO_PROCESS", certRequestData);

            if(certRequestData.getRequestType() == CertRequestDataTypeEnum.PFX){
                // In an import flow the PIN already stored under SECRET_PIN is reused; otherwise
                // the user is asked for it. String.valueOf turns a missing entry into "null",
                // which does not match IMPORT.
                String pin = "IMPORT".equalsIgnoreCase(String.valueOf(context.getRegisteredObject(
                        "DOWNLOAD_FLOW"))) ? (String) context.getRegisteredObject("SECRET_PIN") : null;
                if(pin == null) {
                    DialogReturn dialogReturn = MessageDialogFactoryImpl.getMessageDialogFactory()
                            .generatePasswordDialog(ResourceBundleManager.getApplicationBundle().getString("insertPfxPin"), "",
                                    ResourceBundleManager.getApplicationBundle().getString("downloadMenuButton"),
                                    ResourceBundleManager.getApplicationBundle().getString("cancelButton"));
                    // Cancel, a null value or an empty entry all leave pin null, so nothing is
                    // downloaded and no message is shown.
                    if (dialogReturn.getSelectedOption() == ButtonType.OK
                            && dialogReturn.getValue() != null && !dialogReturn.getValue().equalsIgnoreCase("")) {
                        pin = dialogReturn.getValue();
                    }
                }
                if (pin != null && !pin.equalsIgnoreCase("")) {
                    processDownloadInCourse(certRequestData);
                    // Copied into an effectively final variable so the lambda can capture it.
                    String finalPin = pin;
                    initAsyncDownload(certRequestData, () -> {
                        boolean change = false;
                        // Requests flagged isArCert go through downloadSignCert, with the PIN as a
                        // char array and the caller's locator; others go through
                        // downloadEmittedCert with the CSR, and any failure there is logged and
                        // rewrapped.
                        if (certRequestData.isArCert()) {
                            change = issuedCertDownloader.downloadSignCert(certRequestData.getPfx(),
                                    finalPin.toCharArray(), certRequestData.getSerialNumber(), locator, true).isChange();
                        } else {
                            try {
                                change = issuedCertDownloader.downloadEmittedCert(certRequestData.getPfx(), certRequestData.getCsr(), finalPin);
                            } catch (Throwable e) {
                                log.catching(e);
                                throw new CertCreatorDownloadException(e.getMessage());
                            }
                        }

                        boolean changeFinal = change;
                        // Result handling touches UI state, so it is posted to the JavaFX
                        // application thread.
                        Platform.runLater(() -> {
                            processDownloadResult(certificatesData, certRequestData, changeFinal);
                        });
                    });
                }
            } else {
                // Smart-card path: no PIN is asked for here. The card type string is mapped to a
                // ManagerType by enum name inside the background task, so a name that matches no
                // constant fails there and is reported through initAsyncDownload.
                processDownloadInCourse(certRequestData);

                initAsyncDownload(certRequestData, () -> {
                    // isArCert requests use the locator from the request's own auth data, unlike
                    // the PFX path, which uses the method argument.
                    DownloadCertificateResult result = !certRequestData.isArCert() ?
                            issuedCertDownloader.downloadEmittedCertPKSC11(ManagerType.valueOf(certRequestData.getSmartCardType()), certRequestData.getCsr(), true) :
                            issuedCertDownloader.downloadSignCert(ManagerType.valueOf(certRequestData.getSmartCardType()), certRequestData.getSerialNumber(), certRequestData.getCertAuthData().getLocator(), true);
                    // The alias returned by the download is stored on the request before the
                    // result is handled, so it is in place when processDownloadResult saves the
                    // data.
                    certRequestData.setAlias(result.getAlias());
                    Platform.runLater(() -> {
                        processDownloadResult(certificatesData, certRequestData, result.isChange());
                    });
                });

            }
        } catch (Exception e) {
            Log4jFacade.logException(ActivatedCertsModuleController.class, "Exception occurred", e);
            throw new CertCreatorDownloadException(e);
        }
    }

    /**
     * Runs function on a named daemon thread, so the download neither blocks the UI nor keeps the
     * JVM alive. The name joins a fixed prefix and the locator with no separator: locator L1 gives
     * downloadPFXCertL1. A NullPointerException is reported with the generic ERR_DOWNLOAD_REQUEST
     * key, and any other exception uses its own message as the key. In both cases the exception is
     * then rethrown and ends the thread.
     */
    private void initAsyncDownload(CertRequestData certRequestData, Runnable function){
        String threadName = "downloadPFXCert" + certRequestData.getCertAuthData().getLocator();
        Thread downloadThread = new Thread(() -> {
            try {
                function.run();
            } catch (NullPointerException e) {
                Log4jFacade.logException(ActivatedCertsModuleController.class, "Exception occurred", e);
                Platform.runLater(() -> processDownloadResultError(certRequestData, "ERR_DOWNLOAD_REQUEST"));
                throw e;
            } catch (Exception e) {
                Log4jFacade.logException(ActivatedCertsModuleController.class, "Exception occurred", e);
                Platform.runLater(() -> processDownloadResultError(certRequestData, e.getMessage()));
                throw e;
            }
        });
        downloadThread.setDaemon(true);
        downloadThread.setName(threadName);
        downloadThread.start();
    }

    /**
     * Picks the notice by prior state: a request already DOWNLOADED gets the checking-update text,
     * any other gets the download-in-progress text, each followed by the locator. The state is
     * then set to DOWNLOADING.
     */
    private void processDownloadInCourse(CertRequestData certRequestData) {
        String popupMsg = CertState.DOWNLOADED.equals(certRequestData.getCertState()) ?
                ResourceBundleManager.getExceptionsBundle().getString("checkingUpdate") + certRequestData.getCertAuthData().getLocator() :
                ResourceBundleManager.getApplicationBundle().getString("processDownload") + certRequestData.getCertAuthData().getLocator();
        certRequestData.setCertState(CertState.DOWNLOADING);
        PopupNotificationFactory.getPopupNotificationFactory().generateInformationPopupNotification(ResourceBundleManager.getApplicationBundle().getString("appFullName"), popupMsg,
                stage);
    }

    /**
     * In an import flow the failed request is removed from the available data, its per-locator
     * folder under the user's application data directory is deleted, DOWNLOAD_FLOW is cleared and
     * the importError header is used. Otherwise the request returns to ACTIVATED. Either way an
     * error alert shows the message for msgKey together with the locator.
     */
    private void processDownloadResultError(CertRequestData certRequestData, String msgKey) {
        String headerMessageKey = "downloadError";
        if (context.getRegisteredObject("DOWNLOAD_FLOW") != null &&
                context.getRegisteredObject("DOWNLOAD_FLOW").toString().equalsIgnoreCase("IMPORT")) {
            // Requires AVAILABLE_CERT_DATA to be registered during an import; otherwise
            // removeCertificate is called on null.
            AvailableCertificatesData certificatesData = (AvailableCertificatesData) context.getRegisteredObject("AVAILABLE_CERT_DATA");
            certificatesData.removeCertificate(certRequestData);
            headerMessageKey = "importError";
            File anfcmRepository = new File(CompilationDataUtil.getAppDataUserDir(), "ANFCM repository");
            File certRepository = new File(anfcmRepository, certRequestData.getCertAuthData().getLocator());
            FileUtils.deleteFile(certRepository);
            context.register("DOWNLOAD_FLOW", "");
        } else {
            certRequestData.setCertState(CertState.ACTIVATED);
        }
        MessageDialogFactoryImpl.getMessageDialogFactory().generateAlertMessage(ResourceBundleManager.getErrorMessage(msgKey) + "\n" +
                        ResourceBundleManager.getApplicationBundle().getString("locator") + " " + certRequestData.getCertAuthData().getLocator(),
                headerMessageKey, Alert.AlertType.ERROR);
    }

    /**
     * Clearing DOWNLOAD_FLOW ends any import flow, so the next download asks for a PIN again.
     * There are three outcomes. With no change and a previous state other than ACTIVATED, a
     * not-updated popup is shown. Otherwise PKCS11 requests get a success dialog with a link, and
     * all other requests get a downloaded popup.
     */
    private void processDownloadResult(AvailableCertificatesData certificatesData, CertRequestData certRequestData, boolean change) {
        // Captured before the state is overwritten, so the choice of outcome can depend on it.
        CertState previewState = certRequestData.getCertState();
        certRequestData.setCertState(CertState.DOWNLOADED);
        context.register("DOWNLOAD_FLOW", "");
        certificatesData.saveChange();

        if (!change && !previewState.equals(CertState.ACTIVATED)) {
            PopupNotificationFactory.getPopupNotificationFactory().generateSuccessPopupNotification(ResourceBundleManager.getApplicationBundle().getString("appFullName"),
                    ResourceBundleManager.getExceptionsBundle().getString("hasNotBeenUpdated") + certRequestData.getCertAuthData().getLocator(),
                    stage);
        } else if(certRequestData.getRequestType().equals(CertRequestDataTypeEnum.PKCS11)) {
            String pattern = ResourceBundleManager.getExceptionsBundle().getString("processComplete");
            // Within this branch the request type is PKCS11, so the pattern's placeholder receives
            // QSCD.
            String message = MessageFormat.format(pattern, certRequestData.getRequestType() == CertRequestDataTypeEnum.PKCS11 ? "QSCD" :  "PFX");
            String downloadString = ResourceBundleManager.getApplicationBundle().getString("anfMiddleware");

            // The dialog reads the link data under the keys linkText and link, both taken from the
            // application bundle.
            Map<String,String> anfMiddlewareLinkDataSet=new HashMap<>();
            anfMiddlewareLinkDataSet.put("linkText", downloadString);
            anfMiddlewareLinkDataSet.put("link", ResourceBundleManager.getApplicationBundle().getString("anfMiddlewareLink"));
            MessageDialogFactoryImpl.getMessageDialogFactory().
                    generateAlertSuccessMessageWithLinks(StringUtils.formatToUTF8Characters(message),
                            ResourceBundleManager.getExceptionsBundle().getString("downloadSuccess"), anfMiddlewareLinkDataSet);

        } else {
            PopupNotificationFactory.getPopupNotificationFactory().generateSuccessPopupNotification(
                    ResourceBundleManager.getApplicationBundle().getString("appFullName"),
                    ResourceBundleManager.getExceptionsBundle().getString("hasBeenDownloaded") + certRequestData.getCertAuthData().getLocator(),
                    stage);
        }
        // Runs last, after the state change and the save, so the callback sees the final data.
        if (onFinish != null) {
            onFinish.run();
        }
    }
}
