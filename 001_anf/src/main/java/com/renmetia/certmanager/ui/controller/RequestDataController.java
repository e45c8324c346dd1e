/*
 * Shows the active certificate request from the shared context and drives its activation. init
 * builds the category panels from the request stored under AVAILABLE_CERT_DATA and wires the
 * buttons. The next button takes either the smart-card (PKCS11) path or the PFX path, and both go
 * through activateCert. activateCert collects the auth codes, may rebuild the request, then sets
 * the CSR path and the state. The activation itself runs on a daemon thread and hands its result
 * back to the FX thread, which updates the state, persists it, notifies the user and navigates.
 * The SMARTCARD_ACTIVATION context flag is set while a smart-card activation runs, and the result
 * handlers clear it. downloadCsrLink copies or exports the request's CSR to a location the user
 * picks.
 */
package com.renmetia.certmanager.ui.controller;

import anf.jfxclient.api.ActivatorPFX;
import anf.jfxclient.api.ActivatorPKCS11;
import anf.jfxclient.api.ActivatorUtils;
import anf.jfxclient.api.CertExporter;
import anf.jfxclient.api.CertRequestDataBuilder;
import anf.jfxclient.api.SmsRequiredService;
import anf.jfxclient.controllers.modules.ActivatedCertsModuleController;
import anf.jfxclient.exceptions.CertCreatorActivationException;
import anf.jfxclient.exceptions.CertCreatorDownloadJsonException;
import anf.jfxclient.fileChooser.FileChooserFactoryImpl;
import anf.jfxclient.log4j.Log4jFacade;
import anf.jfxclient.log4j.LogType;
import anf.jfxclient.messageDialog.DialogReturn;
import anf.jfxclient.messageDialog.MessageDialogFactoryImpl;
import anf.jfxclient.models.AvailableCertificatesData;
import anf.jfxclient.models.CertCreatorSmartCardData;
import anf.jfxclient.models.CertRequestData;
import anf.jfxclient.models.CertRequestDataTypeEnum;
import anf.jfxclient.models.CertState;
import anf.jfxclient.models.FileStoreService;
import anf.jfxclient.popupNotification.PopupNotificationFactory;
import anf.jfxclient.resourceBundle.ResourceBundleManager;
import anf.jfxclient.ui.mapper.RequestMapper;
import anf.jfxclient.ui.mapper.RequestMapperFactory;
import anf.jfxclient.ui.requestInputs.RequestDataVisualGenerator;
import anf.jfxclient.util.CompilationDataUtil;

import com.renmetia.cert.activate.CertActivationResult;
import com.renmetia.cryptotoken.tkmanager.ManagerType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.jfoenix.controls.JFXButton;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RequestDataController extends AbstractController {

    /**
     * Used by fillDynamicData to log the request profile.
     */
    private static final Logger log = LogManager.getLogger(RequestDataController.class);

    @FXML
    private StackPane rootPane;
    @FXML
    private VBox mainBox;
    @FXML
    private VBox categoriesList;
    @FXML
    private ScrollPane categoryListScrollPanel;
    @FXML
    private HBox pendingEmissionHelpText;
    @FXML
    private HBox buttonsBox;
    @FXML
    private Hyperlink supportLink;
    @FXML
    private JFXButton cancelButton;
    @FXML
    private JFXButton nextButton;

    /**
     * Helpers owned by this controller: the SMS-requirement check, the request rebuilder,
     * smart-card discovery and the two activators.
     */
    private SmsRequiredService smsRequiredService = new SmsRequiredService();
    private CertRequestDataBuilder requestDownloader = new CertRequestDataBuilder();
    private ActivatorUtils activationUtils = new ActivatorUtils();
    private ActivatorPKCS11 activatorPKCS11 = new ActivatorPKCS11();
    private ActivatorPFX activatorPFX = new ActivatorPFX();

    /**
     * Runs smart-card discovery off the FX thread. A single-thread executor runs its tasks one at
     * a time, in the order they were submitted.
     */
    ExecutorService async = Executors.newSingleThreadExecutor();

    /**
     * Request on screen. fillDynamicData loads it from the context, and activateCert replaces it
     * when the request must be rebuilt. It is null when there is no active request.
     */
    private CertRequestData certRequestData;

    @Override
    public void init() {
        super.init();
        supportLink.setTooltip(new Tooltip("soporte@ejemplo.example"));
        // A failure while building the panels is logged and swallowed, so the buttons below are
        // still wired and the user can cancel back to the list.
        try {
            fillDynamicData();
        } catch (Exception e) {
            Log4jFacade.logException(RequestDataController.class, "Error filling certificate data.", e);
        }
        nextButton.setOnAction(this::nextButton);
        cancelButton.setOnAction(e -> next(ActivatedCertsController.class));
    }

    /**
     * Chooses the activation path from the request itself: smart card when it requires one,
     * otherwise a PFX file in the local repository.
     */
    public void nextButton(ActionEvent e) {
        if (certRequestData.smartCardRequired()) {
            smartCardLink();
        } else {
            activateCertPFX();
        }
    }

    /**
     * Disables next and shows progress before the device lookup starts, so a second click cannot
     * start another lookup. The lookup runs on the executor, and every UI change goes back through
     * Platform.runLater. Each outcome that does not start an activation re-enables the button and
     * hides the progress again.
     */
    public void smartCardLink() {
        nextButton.setDisable(true);
        ((MainViewController) context.getRegisteredObject(MainViewController.class)).showProgress(true);
        async.execute(() -> {
            List<CertCreatorSmartCardData> smartCardsList = activationUtils.getSmartCardTypes();
            // No readers or cards found: an error alert is shown and the screen returns to an idle
            // state.
            if (smartCardsList.isEmpty()) {
                Platform.runLater(() -> {
                    MessageDialogFactoryImpl.getMessageDialogFactory().generateAlertMessage(
                            ResourceBundleManager.getApplicationBundle().getString("errorSTDevice"),
                            ResourceBundleManager.getExceptionsBundle().getString("activationError"), AlertType.ERROR);
                    nextButton.setDisable(false);
                    ((MainViewController) context.getRegisteredObject(MainViewController.class)).showProgress(false);
                });
            } else {
                Platform.runLater(() -> {
                    CertCreatorSmartCardData selectedDevice = MessageDialogFactoryImpl.getMessageDialogFactory().generateChoiceDialog(
                            ResourceBundleManager.getApplicationBundle().getString("STcardSelect"),
                            ResourceBundleManager.getApplicationBundle().getString("activateButton"),
                            ResourceBundleManager.getApplicationBundle().getString("cancelButton"), smartCardsList);
                    // A null choice means the dialog was cancelled. The device type and serial are
                    // copied onto the request only when a device was picked.
                    if (selectedDevice != null) {
                        certRequestData.setSmartCardType(selectedDevice.getType());
                        certRequestData.setSerialNumber(selectedDevice.getSerialNumber());
                        Log4jFacade.log(
                                RequestDataController.class,
                                "\nACTIVANDO CERTIFICADO POR SMARTCARD\n" + certRequestData,
                                LogType.DEBUG
                        );
                        // Runs on the FX thread inside runLater, so the dialogs shown by
                        // activateCert open on the correct thread.
                        activateCert(CertRequestDataTypeEnum.PKCS11);
                    } else {
                        nextButton.setDisable(false);
                        ((MainViewController) context.getRegisteredObject(MainViewController.class)).showProgress(false);
                    }
                });
            }
        });
    }

    private void activateCertPFX() {

        // The path is built as <app-data dir>/<repository folder>/<locator>/<locator>.pfx. For
        // locator ABC this gives .../ABC/ABC.pfx. The parent folders are created before the path
        // is stored on the request.
        File anfcmRepository = new File(CompilationDataUtil.getAppDataUserDir(), "ANFCM repository");
        File certRepository = new File(anfcmRepository, certRequestData.getCertAuthData().getLocator());
        File pfxFile = new File(certRepository, certRequestData.getCertAuthData().getLocator() + ".pfx");
        pfxFile.getParentFile().mkdirs();
        certRequestData.setPfx(pfxFile);

        // Progress is shown here, and the finally block in activateCert hides it again once the
        // PIN dialog and thread start have returned.
        nextButton.setDisable(true);
        ((MainViewController) context.getRegisteredObject(MainViewController.class)).showProgress(true);

        activateCert(CertRequestDataTypeEnum.PFX);
    }

    /**
     * Shared activation sequence for both paths. First the email and SMS codes are ensured. Then
     * the request is rebuilt if it holds neither a profile request nor a WSAR request, and the
     * result replaces the certRequestData field. Next the CSR path <locator>/<locator>.csr is set
     * and the state prepared. Finally the work is handed to the PFX or PKCS11 starter.
     */
    private void activateCert(CertRequestDataTypeEnum activationType) {
        try {
            checkRequestPassword(certRequestData);
            if (certRequestData.getCertProfileRequest() == null && certRequestData.getWsarRequest() == null) {
                // From here on the rebuilt request is the one used, and the lookup uses the same
                // auth data (locator and codes).
                certRequestData = requestDownloader.buildRequest(certRequestData.getCertAuthData());
            }

            File anfcmRepository = new File(CompilationDataUtil.getAppDataUserDir(), "ANFCM repository");
            File certRepository = new File(anfcmRepository, certRequestData.getCertAuthData().getLocator());
            File csrFile = new File(certRepository, certRequestData.getCertAuthData().getLocator() + ".csr");
            csrFile.getParentFile().mkdirs();
            certRequestData.setCsr(csrFile);

            certRequestData.setRequestType(activationType);

            System.out.println("Activando certificado");
            Log4jFacade.log(
                    RequestDataController.class,
                    "Activando certificado " + certRequestData.getCertAuthData().getLocator(),
                    LogType.DEBUG
            );

            // A request in ERROR keeps that state, so processActivationInCourse sees a retry: it
            // resets the request to NEW and saves it. Any other state, including null or PENDING,
            // becomes NEW here, so processActivationInCourse calls updateCertificate instead.
            if (certRequestData.getCertState() != CertState.ERROR) {
                certRequestData.setCertState(CertState.NEW);
            }

            certRequestData.setRequestType(activationType);
            if (activationType == CertRequestDataTypeEnum.PFX) {
                activatePFXCert(certRequestData);
            } else {
                activatePKCS11Cert(certRequestData);
            }

        } catch (Exception e) {
            // Any failure before the worker thread starts is logged and shown to the user, then
            // rethrown to the caller. The finally block hides the progress on every path.
            Log4jFacade.logException(RequestDataController.class, "Exception occurred", e);
            MessageDialogFactoryImpl.getMessageDialogFactory().generateAlertMessage(e.getMessage(), "activationError", AlertType.ERROR);
            throw e;
        } finally {
            ((MainViewController) context.getRegisteredObject(MainViewController.class)).showProgress(false);
        }
    }

    /**
     * Starts a smart-card activation only if none is already in progress. The busy state is the
     * SMARTCARD_ACTIVATION context flag, which is cast to Boolean and unboxed. The flag must
     * therefore already be registered with a non-null value.
     */
    private void activatePKCS11Cert(CertRequestData certRequestData) {
        Log4jFacade.log(RequestDataController.class, "Verificando tarjeta en uso", LogType.DEBUG);
        boolean smartCard = (Boolean) context.getRegisteredObject("SMARTCARD_ACTIVATION");
        if (smartCard) {
            // Another card activation is running: only an alert is shown, and neither the state
            // nor the screen changes.
            Log4jFacade.log(RequestDataController.class, "ERROR Tarjeta en uso", LogType.ERROR);
            MessageDialogFactoryImpl.getMessageDialogFactory().generateAlertMessage(
                    ResourceBundleManager.getExceptionsBundle().getString("ERR_CARD_IN_USE") + certRequestData.getCertAuthData().getLocator(),
                    "activationError", AlertType.ERROR);
        } else {

            // Marks the card as busy before the thread starts. processActivationResult (on
            // success) or processActivationResultError clears the flag again.
            context.register("SMARTCARD_ACTIVATION", true);
            // Updates and saves the request state, shows the "in progress" popup and leaves this
            // screen before the worker thread starts.
            processActivationInCourse(certRequestData);
            // The locator goes into the thread name so that log output can be matched to a
            // request.
            String threadName = "activatePKCS11Cert" + certRequestData.getCertAuthData().getLocator();
            Thread activationThread = new Thread(
                    () -> {
                        try {
                            CertActivationResult activationResult;
                            // AR certificates are activated by signing a <locator>.sig file in the
                            // request's repository folder. Other certificates are activated from
                            // the CSR. Both use smsCode + emailCode as one password, so SMS 1234
                            // and email abcd give 1234abcd.
                            if (certRequestData.isArCert()) {

                                File repository = new File(CompilationDataUtil.getAppDataUserDir(), "ANFCM repository");
                                File localFile = new File(repository, certRequestData.getCertAuthData().getLocator());
                                File sigFile = new File(localFile, certRequestData.getCertAuthData().getLocator() + ".sig");
                                activationResult = activatorPKCS11.activatePKCS11SignCert(
                                        certRequestData.getCertAuthData().getSmsCode() + certRequestData.getCertAuthData().getEmailCode(),
                                        sigFile,
                                        ManagerType.valueOf(certRequestData.getSmartCardType()),
                                        certRequestData.getSerialNumber()
                                );
                            } else {
                                activationResult = activatorPKCS11.activatePKCS11Cert(
                                        certRequestData.getCertAuthData().getLocator(),
                                        certRequestData.getCertAuthData().getSmsCode() + certRequestData.getCertAuthData().getEmailCode(),
                                        certRequestData.getCsr(),
                                        ManagerType.valueOf(certRequestData.getSmartCardType()),
                                        certRequestData.getSerialNumber()
                                );
                            }

                            // The result is applied on the FX thread. An empty PIN is passed
                            // because a smart-card activation has no PFX PIN.
                            Platform.runLater(
                                    () -> processActivationResult(certRequestData, activationResult, "")
                            );
                        } catch (NullPointerException e) {
                            // Both catch blocks queue the same error handling on the FX thread and
                            // then rethrow, so the thread ends with the exception after the UI
                            // update has been queued.
                            Log4jFacade.logException(
                                    RequestDataController.class,
                                    "Exception occurred during activation of " + certRequestData.getCertAuthData().getLocator(),
                                    e
                            );
                            Platform.runLater(
                                    () -> processActivationResultError(certRequestData, "ERR_SSL_GENERATION")
                            );
                            throw e;
                        } catch (Exception e) {
                            Log4jFacade.logException(
                                    RequestDataController.class,
                                    "Exception occurred during activation of " + certRequestData.getCertAuthData().getLocator(),
                                    e
                            );
                            System.out.println(e.getMessage());
                            Platform.runLater(
                                    () -> processActivationResultError(certRequestData, "ERR_SSL_GENERATION")
                            );
                            throw e;
                        } finally {
                            ((MainViewController) context.getRegisteredObject(MainViewController.class)).showProgress(false);
                        }
                    }
            );
            // As a daemon thread, a running activation does not keep the JVM alive when the
            // application exits.
            activationThread.setDaemon(true);
            activationThread.setName(threadName);
            activationThread.start();

            // Clears the shared active request right after the thread starts. The next
            // fillDynamicData call then finds no request and disables the request button.
            AvailableCertificatesData certificatesData = (AvailableCertificatesData) context.getRegisteredObject("AVAILABLE_CERT_DATA");
            certificatesData.setActiveCertRequest(null);
        }
    }

    /**
     * Asks twice for the PIN that protects the new PFX file and starts the activation thread only
     * when OK is pressed and both fields are non-empty and equal. Cancel or an empty field does
     * nothing. Fields that differ show a mismatch alert. This path never sets
     * SMARTCARD_ACTIVATION, but both result handlers clear it.
     */
    private void activatePFXCert(CertRequestData certRequestData) {
        DialogReturn dialogReturn = MessageDialogFactoryImpl.getMessageDialogFactory().generateDoublePasswordDialog(
                ResourceBundleManager.getApplicationBundle().getString("pfxPin"),
                ResourceBundleManager.getApplicationBundle().getString("helpPIN"),
                ResourceBundleManager.getApplicationBundle().getString("pin"),
                ResourceBundleManager.getApplicationBundle().getString("writePIN"),
                ResourceBundleManager.getApplicationBundle().getString("activateButton"),
                ResourceBundleManager.getApplicationBundle().getString("cancelButton"),
                true
        );
        String pin = dialogReturn.getValue();
        String pin2 = dialogReturn.getValue2();
        if (dialogReturn.getSelectedOption() == ButtonType.OK) {

            // equalsIgnoreCase("") is only an empty-string check here. Whitespace-only PINs pass
            // it.
            if (pin != null && !pin.equalsIgnoreCase("") && pin2 != null && !pin2.equalsIgnoreCase("")) {

                if (pin.equals(pin2)) {
                    processActivationInCourse(certRequestData);
                    // The lambda captures pin, and a new char array is made from it for each
                    // activator call.
                    Thread activationThread = new Thread(() -> {
                        try {
                            String sigPassword = certRequestData.getCertAuthData().getSmsCode() + certRequestData.getCertAuthData().getEmailCode();
                            CertActivationResult activationResult;
                            // The PFX path chooses between signing and CSR by whether a WSAR
                            // request is present, not by isArCert as the smart-card path does.
                            if (certRequestData.getWsarRequest() != null) {
                                File repository = new File(CompilationDataUtil.getAppDataUserDir(), "ANFCM repository");
                                File localFile = new File(repository, certRequestData.getCertAuthData().getLocator());
                                File sigFile = new File(localFile, certRequestData.getCertAuthData().getLocator() + ".sig");
                                // Signing variant: it signs <locator>.sig with the combined code
                                // and writes the result into the PFX file protected by the chosen
                                // PIN.
                                activationResult = activatorPFX.activatePFXSignCert(
                                        sigPassword,
                                        sigFile,
                                        pin.toCharArray(),
                                        certRequestData.getPfx()
                                );
                            } else {
                                activationResult = activatorPFX.activatePFXCert(
                                        certRequestData.getCertAuthData().getLocator(),
                                        sigPassword,
                                        pin.toCharArray(),
                                        certRequestData.getCsr(),
                                        certRequestData.getPfx()
                                );
                            }
                            // Hands the result to the FX thread together with the PIN.
                            Platform.runLater(
                                    () -> processActivationResult(certRequestData, activationResult, pin));

                        } catch (NullPointerException e) {
                            // Any failure, including a null value in the request, marks the
                            // request ERROR via the FX thread before the thread dies with the
                            // exception.
                            Log4jFacade.logException(RequestDataController.class, "Exception occurred", e);
                            Platform.runLater(
                                    () -> processActivationResultError(certRequestData, "ERR_SSL_GENERATION")
                            );
                            throw e;
                        } catch (Exception e) {
                            Log4jFacade.logException(RequestDataController.class, "Exception occurred", e);
                            Platform.runLater(
                                    () -> processActivationResultError(certRequestData, "ERR_SSL_GENERATION")
                            );
                            throw e;
                        } finally {
                            ((MainViewController) context.getRegisteredObject(MainViewController.class)).showProgress(false);
                        }
                    }
                    );
                    activationThread.setDaemon(true);
                    activationThread.setName("activatePFXCert" + certRequestData.getCertAuthData().getLocator());
                    activationThread.start();

                    // As in the smart-card path, the active request is cleared as soon as the
                    // worker is running, while the activation itself continues in the background.
                    AvailableCertificatesData certificatesData = (AvailableCertificatesData) context.getRegisteredObject("AVAILABLE_CERT_DATA");
                    certificatesData.setActiveCertRequest(null);
                } else {
                    MessageDialogFactoryImpl.getMessageDialogFactory().generateAlertMessage(
                            ResourceBundleManager.getApplicationBundle().getString("passwordsNotMatch"),
                            ResourceBundleManager.getApplicationBundle().getString("error"), AlertType.ERROR);
                }
            }
        }
    }

    /**
     * Persists the request as NEW before the worker starts. A request already in NEW goes through
     * updateCertificate. Any other state is reset to NEW and saved through saveChange. It then
     * shows the "processing" popup and navigates to the certificate list.
     */
    private void processActivationInCourse(CertRequestData certRequestData) {
        AvailableCertificatesData certificatesData = (AvailableCertificatesData) context.getRegisteredObject("AVAILABLE_CERT_DATA");

        if (certRequestData.getCertState() == CertState.NEW) {
            certificatesData.updateCertificate(certRequestData);
        } else {
            certRequestData.setCertState(CertState.NEW);
            certificatesData.saveChange();
        }

        // The message is built as the processRequest text plus the locator. Only for PKCS11
        // requests is the smart-card hint appended, for example
        // "<processRequest>ABC<processRequestSmartCard>".
        String popupMsg = ResourceBundleManager.getApplicationBundle().getString("processRequest")
                + certRequestData.getCertAuthData().getLocator() + (certRequestData.getRequestType() == CertRequestDataTypeEnum.PKCS11 ? ResourceBundleManager.getApplicationBundle().getString("processRequestSmartCard") : "");

        Log4jFacade.log(RequestDataController.class, "Empieza a mostrar NOTIFICACION", LogType.INFO);
        PopupNotificationFactory
                .getPopupNotificationFactory()
                .generateInformationPopupNotification(
                        ResourceBundleManager
                                .getApplicationBundle()
                                .getString("appFullName"),
                        popupMsg,
                        this.stage
                );
        Log4jFacade.log(RequestDataController.class, "Termina de mostrar NOTIFICACION " + popupMsg, LogType.INFO);

        // Moves to the activated-certificates screen and clears the main view's data, so the user
        // does not stay on a request that is being activated.
        next(ActivatedCertsController.class);
        ((MainViewController) context.getRegisteredObject(MainViewController.class)).clearData();
    }

    /**
     * Failure handler, run on the FX thread. It marks the request ERROR and persists it, so the
     * next fillDynamicData shows the next button again for a retry. It also shows the error text
     * looked up in the exceptions bundle, followed by the locator.
     */
    private void processActivationResultError(CertRequestData certRequestData, String msgKey) {
        Log4jFacade.log(RequestDataController.class, "Activacion terminada con error" + msgKey, LogType.DEBUG);
        certRequestData.setCertState(CertState.ERROR);
        AvailableCertificatesData certificatesData = (AvailableCertificatesData) context.getRegisteredObject("AVAILABLE_CERT_DATA");
        certificatesData.saveChange();
        Log4jFacade.log(RequestDataController.class, "Empieza a mostrar MENSAJE ERROR", LogType.ERROR);
        MessageDialogFactoryImpl.getMessageDialogFactory().generateAlertMessage(
                ResourceBundleManager.getExceptionsBundle().getString(msgKey) + certRequestData.getCertAuthData().getLocator(),
                "activationError", AlertType.ERROR);
        Log4jFacade.log(RequestDataController.class, "Empieza a mostrar MENSAJE ERROR " + ResourceBundleManager.getExceptionsBundle().getString(msgKey) + certRequestData.getCertAuthData().getLocator(), LogType.ERROR);
        // Frees the card lock, so a later smart-card activation is no longer refused.
        context.register("SMARTCARD_ACTIVATION", false);
    }

    /**
     * Applies a finished activation on the FX thread. The server upload response decides between
     * success and failure.
     */
    private void processActivationResult(CertRequestData certRequestData, CertActivationResult activationResult, String pfxPin) {
        Log4jFacade.log(RequestDataController.class, "Acrtivacion terminada con exito" + activationResult.getUploadResponse().isSuccess(), LogType.DEBUG);

        if (activationResult.getUploadResponse().isSuccess()) {
            // On success the activation time is recorded and the request moves to PENDING, which
            // fillDynamicData shows with the pending help text and without a next button.
            certRequestData.setActivationDate(new Date());
            certRequestData.setCertState(CertState.PENDING);
            AvailableCertificatesData certificatesData = (AvailableCertificatesData) context.getRegisteredObject("AVAILABLE_CERT_DATA");
            certificatesData.saveChange();

            Log4jFacade.log(RequestDataController.class, "Empieza a mostrar NOTIFICACION", LogType.INFO);
            PopupNotificationFactory.getPopupNotificationFactory().generateSuccessPopupNotification(
                    ResourceBundleManager.getApplicationBundle().getString("appFullName"),
                    ResourceBundleManager.getExceptionsBundle().getString("theRequest")
                    + certRequestData.getCertAuthData().getLocator() + " "
                    + ResourceBundleManager.getExceptionsBundle().getString("hasBeenActivated"), this.stage);
            Log4jFacade.log(RequestDataController.class, "Termina de mostrar NOTIFICACION " + ResourceBundleManager.getExceptionsBundle().getString("theRequest")
                    + certRequestData.getCertAuthData().getLocator() + " "
                    + ResourceBundleManager.getExceptionsBundle().getString("hasBeenActivated"), LogType.INFO);

            // Frees the card lock only after the state has been saved and the user notified.
            context.register("SMARTCARD_ACTIVATION", false);
            next(ActivatedCertsController.class);
        } else {
            Log4jFacade.log(RequestDataController.class, activationResult.getUploadResponse().getError(), LogType.ERROR);
            System.out.println(activationResult.getUploadResponse().getError());
            // The error handler runs first, so the request is saved as ERROR and the lock is freed
            // before the exception with the server message leaves this runLater task.
            processActivationResultError(certRequestData, "ERR_SSL_GENERATION");
            throw new CertCreatorDownloadJsonException(activationResult.getUploadResponse().getError());
        }
    }

    /**
     * Makes sure the email and SMS codes are set before activation. A dialog is shown only when a
     * code is missing, and the server is asked whether this locator needs an SMS code. Every
     * exception, including one for a null request, is logged and shown as an alert here, not
     * passed to the caller.
     */
    private void checkRequestPassword(CertRequestData certRequestData) {
        try {
            if (certRequestData != null) {
                if (certRequestData.getCertAuthData().getSmsCode() == null || certRequestData.getCertAuthData().getEmailCode() == null) {
                    boolean doublePassword = smsRequiredService.isSMSPasswordRequired(certRequestData.getCertAuthData().getLocator());

                    // Example: if the email code is set, the SMS code is null and no SMS is
                    // required, no dialog opens and both codes stay as they were.
                    if (certRequestData.getCertAuthData().getEmailCode() == null || doublePassword) {
                        DialogReturn dialogReturn;
                        String email;
                        String sms;
                        if (doublePassword) {
                            dialogReturn = MessageDialogFactoryImpl.getMessageDialogFactory().generateDoublePasswordDialog(
                                    ResourceBundleManager.getApplicationBundle().getString("insertAuthData"),
                                    ResourceBundleManager.getApplicationBundle().getString("insertAuthDataDesc") + " "
                                    + certRequestData.getCertAuthData().getLocator() + ".",
                                    ResourceBundleManager.getApplicationBundle().getString("insertEmailKey"),
                                    ResourceBundleManager.getApplicationBundle().getString("insertSMSKey"),
                                    ResourceBundleManager.getApplicationBundle().getString("activateButton"),
                                    ResourceBundleManager.getApplicationBundle().getString("cancelButton"),
                                    false
                            );
                            // In the two-field case the typed values are written to the request
                            // right away, before the chosen button is checked. The OK block below
                            // writes them again.
                            email = dialogReturn.getValue();
                            sms = dialogReturn.getValue2();
                            certRequestData.getCertAuthData().setEmailCode(email);
                            certRequestData.getCertAuthData().setSmsCode(sms);
                        } else {
                            dialogReturn = MessageDialogFactoryImpl.getMessageDialogFactory().generatePasswordDialog(
                                    ResourceBundleManager.getApplicationBundle().getString("insertAuthData"),
                                    ResourceBundleManager.getApplicationBundle().getString("insertEmailAuthDataDesc") + " "
                                    + certRequestData.getCertAuthData().getLocator() + ".",
                                    ResourceBundleManager.getApplicationBundle().getString("activateButton"),
                                    ResourceBundleManager.getApplicationBundle().getString("cancelButton")
                            );

                            email = dialogReturn.getValue();
                            // When no SMS is required, the SMS code becomes an empty string, so
                            // smsCode + emailCode later reduces to the email code alone.
                            sms = "";
                        }

                        if (dialogReturn.getSelectedOption() == ButtonType.OK) {
                            // Codes are stored only for OK with a non-empty email value. Otherwise
                            // the request keeps whatever it held before.
                            if (email != null && !email.equalsIgnoreCase("") && sms != null) {
                                certRequestData.getCertAuthData().setEmailCode(email);
                                certRequestData.getCertAuthData().setSmsCode(sms);
                            }
                        }
                    }
                }
            } else {
                throw new CertCreatorActivationException();
            }
        } catch (Exception e) {
            Log4jFacade.logException(ActivatedCertsModuleController.class, "Exception occurred", e);
            MessageDialogFactoryImpl.getMessageDialogFactory().generateAlertMessage(
                    ResourceBundleManager.getErrorMessage(e.getMessage()),
                    "activationError", AlertType.ERROR);
        }
    }

    /**
     * Rebuilds the screen from the shared active request. It clears the old panels, toggles the
     * request button, the pending hint and the next button by the request state, maps the request
     * into titled sections, then drops sections that received no content.
     */
    public void fillDynamicData() {
        categoriesList.getChildren().clear();

        AvailableCertificatesData certificatesData = (AvailableCertificatesData) context.getRegisteredObject("AVAILABLE_CERT_DATA");
        certRequestData = certificatesData.getActiveCertRequest();
        ((ContentController) context.getRegisteredObject(ContentController.class)).disableRequestButton(certRequestData == null);

        // The hint shows only for PENDING. A null request or null state hides it.
        pendingEmissionHelpText.setVisible(certRequestData != null && certRequestData.getCertState() != null && certRequestData.getCertState() == CertState.PENDING);

        // Activation can be started (or retried) only for a request with no state yet, or in NEW
        // or ERROR. PENDING and any other state hide the next button.
        if (certRequestData != null && (
                certRequestData.getCertState() == null ||
                        certRequestData.getCertState() == CertState.NEW ||
                        certRequestData.getCertState() == CertState.ERROR)) {
            // The contains check keeps the button from being added twice when this method runs
            // again. A JavaFX parent refuses to hold the same node twice in its children.
            if (!buttonsBox.getChildren().contains(nextButton)) {
                buttonsBox.getChildren().add(nextButton);
            }
        } else {
            buttonsBox.getChildren().remove(nextButton);
        }

        if (certRequestData != null) {

            // The mapper depends on the request. When there is none, the list stays empty apart
            // from the clearing above.
            RequestMapper requestMapper = RequestMapperFactory.getRequestMapper(certRequestData, false);
            if (requestMapper != null) {
                requestMapper.mapRequest(categoriesList);
            }

            log.info("CertProfile: {}", certRequestData.getCertRequestProfile());
            // Empty sections are collected first and removed afterwards, because removing them
            // during the loop would change the list while it is being iterated. Each child must be
            // a TitledPane with VBox content for the casts to hold.
            List<Node> emptyNodes = new LinkedList<>();
            for (Node pane : categoriesList.getChildren()) {
                if (((VBox) ((TitledPane) pane).getContent()).getChildren().isEmpty()) {
                    emptyNodes.add(pane);
                }
            }
            categoriesList.getChildren().removeAll(emptyNodes);
        }


    }

    /**
     * Renders a JSON value into the panel tree. A scalar becomes a value label in parentPane,
     * which is treated as a TitledPane. An array appends each item with its position. An object
     * appends its fields without a list index. A null or JSON null is skipped.
     */
    private void processNode(JsonNode jsonNode, int level, int listIndex, Node parentPane) {
        if (jsonNode != null && !(jsonNode instanceof NullNode)) {
            if (jsonNode.isValueNode()) {
                RequestDataVisualGenerator.generateValueLabel((TitledPane) parentPane, jsonNode.asText(), listIndex);
            } else if (jsonNode.isArray()) {
                // Starts at 0 and is incremented before use, so the first array item gets index 1.
                // The value -1 means the node is not inside a list.
                int index = 0;
                for (JsonNode arrayItem : jsonNode) {
                    index++;
                    appendNode(arrayItem, level, index, parentPane);
                }
            } else if (jsonNode.isObject()) {
                appendNode(jsonNode, level, -1, parentPane);
            }
        }
    }

    /**
     * Walks an object's fields and adds a name node for each kept field, then renders its value
     * one level deeper. A list item with no fields, such as a scalar element, is sent back to
     * processNode so it is drawn with its index.
     */
    private void appendNode(JsonNode node, int level, int listIndex, Node parentPane) {
        Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
        if (listIndex != -1 && !fields.hasNext()) {
            processNode(node, level, listIndex, parentPane);
        }
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> jsonField = fields.next();
            // Skips null values, JSON nulls and text that is empty after trimming. Non-text values
            // such as numbers and nested objects are always kept.
            if (jsonField.getValue() != null && !(jsonField.getValue() instanceof NullNode)
                    && (!jsonField.getValue().isTextual() || !jsonField.getValue().asText().trim().isEmpty())) {
                Node newParentPane = addFieldNameToPanel(jsonField.getKey(), level, parentPane);
                if (newParentPane != null) {
                    processNode(jsonField.getValue(), level + 1, listIndex, newParentPane);
                }
            }
        }
    }

    /**
     * Chooses the node a field name creates by depth. Level 1 creates a titled section in the
     * VBox, level 2 creates a label inside that section, and deeper levels return the parent
     * unchanged. For {"a":{"b":{"c":"x"}}} starting at level 1, "a" becomes a section and "b" a
     * label, while "c" adds no name and its value is rendered under the node made for "b".
     */
    private Node addFieldNameToPanel(String fieldName, int level, Node parentPane) {
        if (level == 1) {
            return RequestDataVisualGenerator.generateTitled((VBox) parentPane, fieldName);
        } else if (level == 2) {
            return RequestDataVisualGenerator.generateLabel((TitledPane) parentPane, fieldName, -1);
        } else {
            return parentPane;
        }
    }

    /**
     * Lets the user save the active request's CSR. The CSR is looked up first in the app-data
     * repository and then in a repository folder relative to the working directory. If neither has
     * it, CertExporter generates it in the folder of the chosen destination. Afterwards Windows
     * Explorer opens with the result selected.
     */
    public void downloadCsrLink() {
        AvailableCertificatesData certificatesData = (AvailableCertificatesData) context.getRegisteredObject("AVAILABLE_CERT_DATA");
        CertRequestData certRequestData = certificatesData.getActiveCertRequest();
        File anfcmRepository = new File(CompilationDataUtil.getAppDataUserDir(), "ANFCM repository");
        File certRepository = new File(anfcmRepository, certRequestData.getCertAuthData().getLocator());
        File csrFile = new File(certRepository, certRequestData.getCertAuthData().getLocator() + ".csr");
        // Fallback path: <repository folder>/<locator>/<locator>.csr, resolved against the process
        // working directory.
        if (!csrFile.exists()) {// repositorio relativo al directorio de trabajo
            anfcmRepository = new File("ANFCM repository");
            certRepository = new File(anfcmRepository, certRequestData.getCertAuthData().getLocator());
            csrFile = new File(certRepository, certRequestData.getCertAuthData().getLocator() + ".csr");
        }

        // The save dialog opens before the method knows whether the CSR exists. A null result
        // means the user cancelled.
        File file = FileChooserFactoryImpl.getFileChooserFactory().generateSaveAsFileChooser(certRequestData.getCertAuthData().getLocator(), "csr", context);

        if (csrFile.exists()) {
            if (file != null) {
                try {
                    InputStream is = null;
                    OutputStream os = null;
                    try {
                        is = new FileInputStream(csrFile);
                        os = new FileOutputStream(file);
                        // Copies in 1 KB chunks until read returns -1 at end of stream. Both
                        // streams are closed in finally, input first, whether or not the copy
                        // completes.
                        byte[] buffer = new byte[1024];
                        int length;
                        while ((length = is.read(buffer)) > 0) {
                            os.write(buffer, 0, length);
                        }
                    } finally {
                        if (is != null) {
                            is.close();
                        }
                        if (os != null) {
                            os.close();
                        }
                    }
                } catch (IOException e1) {
                    // A copy failure is only logged. Explorer may still open below if the target
                    // file was already created.
                    Log4jFacade.logException(FileStoreService.class, "Exception occurred", e1);
                }
            }
        } else {

            try {
                // The exporter writes into the chosen file's folder, and its returned file
                // replaces the chosen one. On an exception that is only logged, file keeps its
                // earlier value.
                file = new CertExporter(file.getParentFile()).exportCertToCSR(certRequestData.getCertAuthData().getLocator());
            } catch (Exception e) {
                Log4jFacade.logException(RequestDataController.class, e.getMessage(), e);
            }

        }

        if (file != null) {
            if (file.exists()) {
                try {
                    // The /select, switch makes Windows Explorer open the containing folder with
                    // the file highlighted.
                    Runtime.getRuntime().exec("explorer.exe /select," + file.getAbsolutePath());
                } catch (IOException e) {
                    Log4jFacade.logException(FileStoreService.class, "Exception occurred", e);
                }
            } else {
                // The dialog returned a file, but neither copying nor exporting left a file there.
                MessageDialogFactoryImpl.getMessageDialogFactory().generateAlertMessage(
                        ResourceBundleManager.getExceptionsBundle().getString("ERR_CSR_NOT_FOUND"),
                        ResourceBundleManager.getExceptionsBundle().getString("downloadError"), AlertType.ERROR);
            }
        }
    }

    @Override
    public StackPane rootPane() {
        return rootPane;
    }

}
