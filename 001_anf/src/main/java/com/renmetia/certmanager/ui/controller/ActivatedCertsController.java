/*
 * Shows the user's certificate requests in a table, gives each row a button whose label and action
 * depend on the request's state, and keeps those states current. init binds the columns, clipboard
 * copy and double-click navigation, then starts a state check on a daemon thread that a Timeline
 * repeats every five minutes; the update button runs the same check on demand. Importing a PFX
 * file runs asyncImport on its own daemon thread, which copies the file into a per-locator folder,
 * records it in the shared AvailableCertificatesData and classifies it. Every path ends in
 * fillData, which reloads that shared object from the context and rebuilds the table on the FX
 * thread, while worker threads change request states and save them.
 */
package com.renmetia.certmanager.ui.controller;

import anf.jfxclient.api.DownloaderUtils;
import anf.jfxclient.api.IssuedCertDownloader;
import anf.jfxclient.controllers.modules.ActivatedCertsModuleController;
import anf.jfxclient.controllers.modules.HelpModuleController;
import anf.jfxclient.exceptions.CertCreatorDownloadException;
import anf.jfxclient.exceptions.CertCreatorExportException;
import anf.jfxclient.fileChooser.FileChooserFactoryImpl;
import anf.jfxclient.log4j.Log4jFacade;
import anf.jfxclient.log4j.LogType;
import anf.jfxclient.messageDialog.DialogReturn;
import anf.jfxclient.messageDialog.MessageDialogFactoryImpl;
import anf.jfxclient.models.AvailableCertificatesData;
import anf.jfxclient.models.CertAuthData;
import anf.jfxclient.models.CertRequestData;
import anf.jfxclient.models.CertRequestDataTypeEnum;
import anf.jfxclient.models.CertState;
import anf.jfxclient.models.CertsTableData;
import anf.jfxclient.popupNotification.PopupNotificationFactory;
import anf.jfxclient.resourceBundle.ResourceBundleManager;
import anf.jfxclient.util.CompilationDataUtil;
import anf.jfxclient.util.FileUtils;

import com.renmetia.certmanager.ui.service.DownloadCertRequestService;
import com.renmetia.cryptotoken.tkmanager.ManagerType;

import io.datafx.controller.flow.action.ActionMethod;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.NoSuchProviderException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.concurrent.TimeUnit;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.util.Duration;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Controller for the list of activated certificates; relies on the inherited stage, context
 * registry and next(...) navigation from AbstractController.
 */
public class ActivatedCertsController
        extends AbstractController {

    /**
     * Used only for failures while restyling table cells and while opening the renovation link in
     * a browser.
     */
    private static final Logger log = LogManager.getLogger(ActivatedCertsController.class);

    @FXML
    private TableView<CertsTableData> certsTable;

    @FXML
    private TableColumn<CertsTableData, String> certColumn;

    @FXML
    private TableColumn<CertsTableData, String> locatorColumn;

    @FXML
    private TableColumn<CertsTableData, String> activationDateColumn;

    @FXML
    private Button addButton;

    @FXML
    private Hyperlink supportLink;

    @FXML
    private Button updateButton;

    @FXML
    private Label noCertsLabel;

    /**
     * One downloader per controller, shared by the download service, the PFX import and the
     * periodic state checks.
     */
    private IssuedCertDownloader issuedCertDownloader = new IssuedCertDownloader();

    /**
     * Cached reference to the context's "AVAILABLE_CERT_DATA" object, replaced on every fillData
     * call; most methods read it, so it stays null until init's first fillData.
     */
    private AvailableCertificatesData certificatesData;

    private DownloadCertRequestService downloadCertRequestService;

    /**
     * Becomes false only while a check started by the update button runs; updateCerStates then
     * shows a completion popup and sets it back to true.
     */
    boolean automatic = true;

    private boolean change = false;

    @Override
    public void init() {
        // Must run first, because stage and context, used by the service and by fillData below,
        // come from the base controller.
        super.init();

        // The service reuses this controller's downloader, and its finish callback refreshes the
        // table after each download.
        downloadCertRequestService = new DownloadCertRequestService(stage, context, issuedCertDownloader);
        downloadCertRequestService.setOnFinish(() -> fillData());

        // Stays hidden until fillData decides whether the list is empty.
        noCertsLabel.setVisible(false);
        // PropertyValueFactory resolves each cell through CertsTableData's "certificate",
        // "locator" and "activationDate" properties or getters, so these strings must match those
        // members.
        certColumn.setCellValueFactory(new PropertyValueFactory<CertsTableData, String>("certificate"));
        locatorColumn.setCellValueFactory(new PropertyValueFactory<CertsTableData, String>("locator"));
        activationDateColumn.setCellValueFactory(new PropertyValueFactory<CertsTableData, String>("activationDate"));
        // Appends the untitled button column after the three bound columns.
        addButtonToTable();

        // The tooltip only shows the support address; the link's click behaviour is set up by
        // HelpModuleController.mailToSupport.
        supportLink.setTooltip(new Tooltip("soporte@helpdesk.example"));
        HelpModuleController.mailToSupport(supportLink);

        // Ctrl+C, checked on key release, copies the focused row's locator.
        certsTable.setOnKeyReleased(evt -> {
            if (evt.isControlDown() && evt.getCode() == KeyCode.C) {
                CopyToClipboard();
            }
        });

        // A single-item context menu, shown by the right-click handler below anywhere over the
        // table, offers the same copy action.
        ContextMenu cm = new ContextMenu();
        MenuItem copyMenu = new MenuItem(ResourceBundleManager.getApplicationBundle().getString("copy"));
        copyMenu.setOnAction(event -> CopyToClipboard());
        cm.getItems().add(copyMenu);

        certsTable.addEventHandler(MouseEvent.MOUSE_CLICKED, t -> {
            if (t.getButton() == MouseButton.SECONDARY) {
                cm.show(certsTable, t.getScreenX(), t.getScreenY());
            }
        });


        // Loading the data here, before the row factory and the worker threads, sets
        // certificatesData so updateCerStates and the row handlers find it populated.
        fillData();
        // Double-clicking a non-empty row makes that row's request the active one and navigates to
        // RequestDataController; single clicks and empty filler rows are ignored.
        certsTable.setRowFactory( tv -> {
            TableRow<CertsTableData> row = new TableRow<>();
            row.setOnMouseClicked(event ->
            {
                if (event.getClickCount() == 2 && (!row.isEmpty()))
                    {
                        CertsTableData rowData = row.getItem();
                        certificatesData.setActiveCertRequest(certificatesData.getCertRequestDataByLocator(rowData.getLocator()));
                        System.out.println(rowData.getLocator());
                        next(RequestDataController.class);
                    }
                });
            return row ;
        });

        // The first state check runs right away on a daemon thread, so it does not block the FX
        // thread or keep the JVM alive; the timestamp in the name tells runs apart.
        String threadName = "updateCerStates" + new Date().toString();
        Thread updateThread = new Thread(this::updateCerStates);
        updateThread.setDaemon(true);
        updateThread.setName(threadName);
        updateThread.start();

        // The KeyFrame fires on the FX thread every five minutes and each time starts a fresh
        // worker thread; INDEFINITE repeats it for the controller's lifetime.
        Timeline updateStatesTimeline = new Timeline(new KeyFrame(
                Duration.minutes(5), event -> {
                    Thread timedThread = new Thread(this::updateCerStates);
                    timedThread.setDaemon(true);
                    timedThread.setName("updateCerStates" + new Date().toString());
                    timedThread.start();
                }));
        updateStatesTimeline.setCycleCount(Timeline.INDEFINITE);
        updateStatesTimeline.play();

        addButton.setOnAction(event -> importNewPFX());
        updateButton.setOnAction(event -> updateButton());
    }

    /**
     * Manual trigger: posts a "checking" popup on the FX thread, marks the run as not automatic so
     * the worker posts a "finish" popup when done, then starts the same check as the timer.
     */
    private void updateButton() {
        Platform.runLater(() -> {
            Log4jFacade.log(ActivatedCertsModuleController.class, "NOTIFICACION comprobando emisiones", LogType.INFO);
            PopupNotificationFactory.getPopupNotificationFactory()
                    .generateInformationPopupNotification(
                            ResourceBundleManager.getApplicationBundle().getString("appFullName"),
                            "Checking for new issues.", stage);
        });
        automatic = false;
        String threadName = "updateCerStates" + new Date().toString();
        Thread updateThread = new Thread(this::updateCerStates);
        updateThread.setDaemon(true);
        updateThread.setName(threadName);
        updateThread.start();
    }

    /**
     * Runs on the FX thread; the chooser starts in the app data dir and filters on "pfx", and a
     * null result (dialog cancelled) leaves everything unchanged.
     */
    private void importNewPFX() {
        File selectedCertificate = FileChooserFactoryImpl.getFileChooserFactory().generateSelectFileChooser(CompilationDataUtil.getAppDataUserDir(), "pfx", context);
        if (selectedCertificate != null) {
            // The add button stays disabled for the whole import; it is re-enabled in the else
            // branch below or by the finally block of asyncImport.
            addButton.setDisable(true);
            Log4jFacade.log(ActivatedCertsModuleController.class, "NOTIFICACION comprobando emisiones", LogType.INFO);
            String pin = "";

            DialogReturn dialogReturn = MessageDialogFactoryImpl.getMessageDialogFactory().generatePasswordDialog(
                    ResourceBundleManager.getApplicationBundle().getString("insertPfxPin"), "",
                    ResourceBundleManager.getApplicationBundle().getString("import"),
                    ResourceBundleManager.getApplicationBundle().getString("cancelButton"));

            // Only OK with a non-empty pin continues; cancelling or an empty entry just re-enables
            // the add button.
            if (dialogReturn.getSelectedOption() == ButtonType.OK && dialogReturn.getValue() != null && !dialogReturn.getValue().equalsIgnoreCase("")) {
                pin = dialogReturn.getValue();
                // Keeps the pin in the shared context under "SECRET_PIN" in addition to passing it
                // to the import thread.
                context.register("SECRET_PIN", pin);

                PopupNotificationFactory.getPopupNotificationFactory()
                        .generateInformationPopupNotification(
                                ResourceBundleManager.getApplicationBundle().getString("appFullName"),
                                "The certificate " + selectedCertificate.getName() +" is being imported. " +
                                "Checking for new issues...", stage);

                String threadName = "importingNewCertificate" + new Date().getTime();
                // The lambda needs an effectively final copy because pin was reassigned above.
                String finalPin = pin;
                Thread importThread = new Thread(() -> asyncImport(selectedCertificate, finalPin, threadName));
                importThread.setDaemon(true);
                importThread.setName(threadName);
                importThread.start();
            } else {
                addButton.setDisable(false);
            }
        }
    }

    /**
     * Worker-thread import of a PFX file. It first guesses locator and profile, replaces them with
     * values read from the PFX when that works, copies the file into the repository, records the
     * request, and then either keeps it with a state or removes it again, depending on the
     * certificate checks.
     */
    public void asyncImport(File selectedCertificate, String pin, String threadName){
        // Fallback locator from the file name, e.g. "1234.pfx" gives "1234"; the profile
        // placeholder holds until the PFX is read.
        String locator = selectedCertificate.getName().replaceAll(".pfx", "");
        String profile = "CERT_IMPORTADO";
        // Read straight from the context rather than from the certificatesData field, which this
        // local variable shadows.
        AvailableCertificatesData certificatesData = (AvailableCertificatesData) context.getRegisteredObject("AVAILABLE_CERT_DATA");
        CertAuthData userLogin = new CertAuthData(locator, "", "");
        CertRequestData certRequestData = new CertRequestData(userLogin, profile);
        certificatesData.setActiveCertRequest(certRequestData);
        // If the PFX cannot be read, or the map lacks "locator" or "profile" (toString on null
        // throws), the error is only logged and the file-name locator and placeholder profile are
        // kept.
        try {
            Map<String, String> map = issuedCertDownloader.getCertDataFromPFX(selectedCertificate, pin);
            locator = map.get("locator").toString();
            profile = map.get("profile").toString();
            certRequestData.getCertAuthData().setLocator(locator);
            certRequestData.setCertRequestProfile(profile);
        } catch (Exception e) {
            Log4jFacade.logException(ActivatedCertsModuleController.class, "Cant find locator in system", e);
        }

        // Target is <app data>/ANFCM repository/<locator>/<locator>.pfx, one folder per locator;
        // mkdirs creates any missing parents.
        File anfcmRepository = new File(CompilationDataUtil.getAppDataUserDir(), "ANFCM repository");
        File certRepository = new File(anfcmRepository, locator);
        File pfxFile = new File(certRepository, locator + ".pfx");
        pfxFile.getParentFile().mkdirs();
        try {
            // Files.copy without options throws FileAlreadyExistsException, an IOException, when
            // the target exists, e.g. when the same locator is imported twice; the request then
            // points at the user's original file instead.
            Files.copy(Paths.get(selectedCertificate.getPath()), Paths.get(pfxFile.getPath()));
        } catch (IOException e) {
            Log4jFacade.logException(ActivatedCertsModuleController.class, "Error importing certificate File to new repo", e);
            pfxFile = selectedCertificate;
        }

        // The request is recorded and stamped with the current activation date before validation;
        // the failure branches below remove it again.
        certRequestData.setPfx(pfxFile);
        certRequestData.setRequestType(CertRequestDataTypeEnum.PFX);
        certRequestData.setActivationDate(new Date());
        certificatesData.updateCertificate(certRequestData);

        try {
            // The certificate is read with the same pin; a self-signed certificate is turned into
            // "ERR_SELF_SIGNED", which the first catch treats as an error, so the request is
            // removed and its folder deleted.
            X509Certificate cert = DownloaderUtils.getCertFromPFK(pfxFile, pin);
            if (DownloaderUtils.isSelfSigned(cert)) {
                throw new CertCreatorDownloadException("ERR_SELF_SIGNED");
            } else {
                // Three outcomes: already renovated gives ACTIVATED plus a download of the new
                // certificate on the FX thread, with "DOWNLOAD_FLOW" set to "IMPORT"; renovation
                // required gives NEEDS_RENOVATION and an alert with the renovation link; anything
                // else is simply ACTIVATED.
                if (DownloaderUtils.hasBeenRenovated(locator)) {
                    certRequestData.setCertState(CertState.ACTIVATED);
                    context.register("DOWNLOAD_FLOW", "IMPORT");
                    Platform.runLater(() -> downloadCertRequestService.downloadData(certificatesData, certRequestData.getCertAuthData().getLocator()));
                }
                else if (DownloaderUtils.renovationRequired(locator)) {
                    certRequestData.setCertState(CertState.NEEDS_RENOVATION);
                    String link = DownloaderUtils.getRenovationLink(locator);
                    Map<String, String> linkMap = new HashMap<>();
                    linkMap.put("linkText", link);
                    linkMap.put("link", link);
                    // Copy needed because locator was reassigned and the lambda needs an
                    // effectively final value.
                    String finalLocator = locator;
                    Platform.runLater(() -> MessageDialogFactoryImpl.getMessageDialogFactory()
                            .generateAlertSuccessMessageWithLinks("El certificado con "
                                    + ResourceBundleManager.getApplicationBundle().getString("locator") + " " + finalLocator
                                    + "\nnecesita ser renovado." + "\nPuede renovar aquí: ", "importComplete",
                                    linkMap));
                    Platform.runLater(() -> addButton.setDisable(false));
                } else {
                    certRequestData.setCertState(CertState.ACTIVATED);
                    Platform.runLater(() -> addButton.setDisable(false));
                }
            }
        } catch (CertCreatorDownloadException e) {
            String headerMessage;
            Alert.AlertType alertType;
            // "ERR_NO_REQUESTS_ISSUED" and "ERR_RENOVATION_CONFIRMED" count as warnings: the
            // request is kept as ACTIVATED. Any other code removes the request and deletes its
            // folder. Either way the code is turned into text through getErrorMessage.
            if (!e.getMessage().equalsIgnoreCase("ERR_NO_REQUESTS_ISSUED") && !e.getMessage().equalsIgnoreCase("ERR_RENOVATION_CONFIRMED")) {
                certificatesData.removeCertificate(certRequestData);
                FileUtils.deleteFile(certRepository);
                headerMessage = "importError";
                alertType = Alert.AlertType.ERROR;
            } else {
                certRequestData.setCertState(CertState.ACTIVATED);
                headerMessage = "importComplete";
                alertType = Alert.AlertType.WARNING;
            }

            String finalLocator = locator;
            Platform.runLater(() -> MessageDialogFactoryImpl.getMessageDialogFactory()
                    .generateAlertMessage(ResourceBundleManager.getErrorMessage(e.getMessage())
                                    + "\n" + ResourceBundleManager.getApplicationBundle().getString("locator") + " "
                                    + finalLocator,
                            headerMessage, alertType));
        } catch (Exception e) {
            // Any other failure, such as a wrong pin when reading the certificate, is logged,
            // reported as an import error, and undone by removing the request and deleting its
            // folder.
            Log4jFacade.logException(ActivatedCertsModuleController.class, e.getMessage(), e);
            String finalLocator = locator;
            Platform.runLater(() -> MessageDialogFactoryImpl.getMessageDialogFactory()
                    .generateAlertMessage(ResourceBundleManager.getErrorMessage(e.getMessage())
                                    + "\n" + ResourceBundleManager.getApplicationBundle().getString("locator") + " "
                                    + finalLocator,
                            "importError", Alert.AlertType.ERROR));
            certificatesData.removeCertificate(certRequestData);
            FileUtils.deleteFile(certRepository);
        } finally {
            // Runs on every outcome: re-enables the add button, persists whatever the branches
            // above left (including a removal) and refreshes the table; fillData moves itself onto
            // the FX thread when called from this worker.
            Platform.runLater(() -> addButton.setDisable(false));
            certificatesData.saveChange();
            fillData();
            Platform.runLater(() -> fillData());
        }
    }

    /**
     * Supplies no root pane of its own.
     */
    @Override
    public StackPane rootPane() {
        return null;
    }

    /**
     * Uses the focused index, which is -1 when nothing is focused, so the copy is skipped then;
     * the locator copied is that of the request found by the row's locator.
     */
    private void CopyToClipboard() {
        int index = certsTable.getSelectionModel().getFocusedIndex();
        if (index >= 0) {
            CertRequestData certRequestData = certificatesData.getCertRequestDataByLocator(
                    certsTable.getItems().get(index).getLocator());
            String value = certRequestData.getCertAuthData().getLocator();
            Clipboard clipboard = Clipboard.getSystemClipboard();
            ClipboardContent content = new ClipboardContent();
            content.putString(value);
            clipboard.setContent(content);
        }
    }

    /**
     * Worker-thread pass over every request. PENDING or CSR_MANUAL requests older than the issued
     * interval are asked whether they were issued; ACTIVATED or NEEDS_RENOVATION requests are
     * checked for renewal. Per-request failures inside the try blocks are logged and the loop
     * moves on; the update button is disabled during the pass.
     */
    private void updateCerStates() {
        Platform.runLater(() -> updateButton.setDisable(true));
        Log4jFacade.log(ActivatedCertsModuleController.class, "Actualizando estado de certificados", LogType.INFO);
        for (CertRequestData certRequestData : certificatesData.getAvailableCertificatesList()) {
            if (certRequestData.getCertState() == CertState.PENDING || certRequestData.getCertState() == CertState.CSR_MANUAL) {
                Log4jFacade.log(ActivatedCertsModuleController.class, "Actualizando certificado " + certRequestData.getCertAuthData().getLocator(), LogType.INFO);
                Date actualDate = new Date();
                // Minutes since activation, truncated: 10 min 59 s counts as 10. With an interval
                // of 10, a request activated 12 minutes ago is checked and one at exactly 10 is
                // not, since the test is strict.
                long difference = actualDate.getTime() - certRequestData.getActivationDate().getTime();
                long diffMinutes = TimeUnit.MILLISECONDS.toMinutes(difference);
                Log4jFacade.log(ActivatedCertsModuleController.class, "Tiempo desde activacion: " + diffMinutes + " minutos.", LogType.INFO);
                if (diffMinutes > CompilationDataUtil.getIssuedInterval()) {
                    boolean isEmitted = false;
                    // Requests without the isArCert flag are checked through their CSR alone;
                    // flagged ones take the branch below.
                    if (!certRequestData.isArCert()) {
                        try {
                            Log4jFacade.log(ActivatedCertsModuleController.class, "Comprobando emision", LogType.INFO);
                            isEmitted = issuedCertDownloader.isCertEmitted(certRequestData.getCsr());
                            Log4jFacade.log(ActivatedCertsModuleController.class, "Estado de emision: " + isEmitted, LogType.INFO);
                            // An issued PFX request still needs its certificate fetched, so it
                            // becomes NEEDS_DOWNLOAD; other request types become ACTIVATED. The
                            // change is saved and a popup names the locator.
                            if (isEmitted) {
                                if (certRequestData.getRequestType() == CertRequestDataTypeEnum.PFX)
                                    certRequestData.setCertState(CertState.NEEDS_DOWNLOAD);
                                else
                                    certRequestData.setCertState(CertState.ACTIVATED);
                                fillData();
                                certificatesData.saveChange();
                                Platform.runLater(() -> {
                                    Log4jFacade.log(ActivatedCertsModuleController.class, "NOTIFICACION el certificado ha sido emitido", LogType.INFO);
                                    PopupNotificationFactory.getPopupNotificationFactory()
                                            .generateInformationPopupNotification(
                                                    ResourceBundleManager.getApplicationBundle().getString("appFullName"),
                                                    ResourceBundleManager.getApplicationBundle().getString("theRequest")
                                                            + certRequestData.getCertAuthData().getLocator() + " " +
                                                            ResourceBundleManager.getApplicationBundle().getString("isEmitted"), stage);
                                });
                            }
                        } catch (Exception e) {
                            // A NoSuchProviderException cause is logged only as a connection
                            // problem, without stack trace; other causes are logged in full.
                            if (e.getCause() instanceof NoSuchProviderException) {
                                Log4jFacade.logWarn(ActivatedCertsModuleController.class, "Update data error: Connection Problem");
                            } else {
                                Log4jFacade.logWarn(ActivatedCertsModuleController.class, "Update data error: " + e.getMessage());
                                Log4jFacade.logException(ActivatedCertsModuleController.class, e.getMessage(), e);
                            }
                        }
                    } else {
                        try {
                            Log4jFacade.log(ActivatedCertsModuleController.class, "Comprobando emision", LogType.INFO);
                            // Flagged PFX requests are checked by CSR and locator; smart-card
                            // requests by the token type, serial number and locator.
                            if (certRequestData.getRequestType() == CertRequestDataTypeEnum.PFX) {
                                isEmitted = issuedCertDownloader.isSignCertEmitted(certRequestData.getCsr(), certRequestData.getCertAuthData().getLocator());
                            } else {
                                // ManagerType.valueOf needs the stored smart-card type to equal a
                                // constant name exactly; any other value throws
                                // IllegalArgumentException, which the catch below logs as an
                                // update error.
                                isEmitted = issuedCertDownloader.isSignCertEmitted(ManagerType.valueOf(certRequestData.getSmartCardType()), certRequestData.getSerialNumber(), certRequestData.getCertAuthData().getLocator());
                            }
                            Log4jFacade.log(ActivatedCertsModuleController.class, "Estado de emision: " + isEmitted, LogType.INFO);
                            if (isEmitted) {
                                if (certRequestData.getRequestType() == CertRequestDataTypeEnum.PFX)
                                    certRequestData.setCertState(CertState.NEEDS_DOWNLOAD);
                                else
                                    certRequestData.setCertState(CertState.ACTIVATED);
                                fillData();
                                certificatesData.saveChange();
                                Platform.runLater(() -> {
                                    Log4jFacade.log(ActivatedCertsModuleController.class, "NOTIFICACION el certificado ha sido emitido", LogType.INFO);
                                    PopupNotificationFactory.getPopupNotificationFactory()
                                            .generateInformationPopupNotification(
                                                    ResourceBundleManager.getApplicationBundle().getString("appFullName"),
                                                    ResourceBundleManager.getApplicationBundle().getString("theRequest")
                                                            + certRequestData.getCertAuthData().getLocator() + " " +
                                                            ResourceBundleManager.getApplicationBundle().getString("isEmitted"), stage);
                                });
                            }
                        } catch (Exception e) {
                            if (e.getCause() instanceof NoSuchProviderException) {
                                Log4jFacade.logWarn(ActivatedCertsModuleController.class, "Update data error: Connection Problem");
                            } else {
                                Log4jFacade.logWarn(ActivatedCertsModuleController.class, "Update data error: " + e.getMessage());
                                Log4jFacade.logException(ActivatedCertsModuleController.class, e.getMessage(), e);
                            }
                        }
                    }
                }
            }
            else if(certRequestData.getCertState() == CertState.NEEDS_RENOVATION || certRequestData.getCertState() == CertState.ACTIVATED) {
                    // A renewed result only triggers a table refresh here; the further checks
                    // below run only for flagged requests that were not reported renewed.
                    Log4jFacade.log(ActivatedCertsModuleController.class, "Comprobando emision " + certRequestData, LogType.INFO);
                    boolean isEmitted = issuedCertDownloader.isCertRenewed(certRequestData);
                    Log4jFacade.log(ActivatedCertsModuleController.class, "Estado de emision: " + isEmitted, LogType.INFO);
                    if (isEmitted) {
                        fillData();
                    } else if (certRequestData.isArCert()) {
                        try {
                            String locator = certRequestData.getCertAuthData().getLocator();
                            // ACTIVATED requests become NEEDS_DOWNLOAD once their signing
                            // certificate is reported issued; NEEDS_RENOVATION requests become
                            // NEEDS_DOWNLOAD once renovated and otherwise stay NEEDS_RENOVATION.
                            if(certRequestData.getCertState() == CertState.ACTIVATED){
                                isEmitted = issuedCertDownloader.isSignCertEmitted(certRequestData.getCsr(), locator);
                                if (isEmitted) {
                                    certRequestData.setCertState(CertState.NEEDS_DOWNLOAD);
                                }
                            }else {
                                if (DownloaderUtils.hasBeenRenovated(locator)) {
                                    certRequestData.setCertState(CertState.NEEDS_DOWNLOAD);
                                } else if (DownloaderUtils.renovationRequired(locator)) {
                                    certRequestData.setCertState(CertState.NEEDS_RENOVATION);
                                }
                            }
                        } catch (Exception e) {
                            Log4jFacade.logWarn(ActivatedCertsModuleController.class, "Update data error: " + e.getMessage());
                        }
                    }
            }
        }
        // Ends the pass: re-enables the button and, for a manual run, posts the completion popup
        // and restores automatic mode.
        Platform.runLater(() -> updateButton.setDisable(false));
        if (!automatic) {
            Platform.runLater(() -> {
                Log4jFacade.log(ActivatedCertsModuleController.class,
                        "NOTIFICACION comprobando emisiones", LogType.INFO);
                PopupNotificationFactory.getPopupNotificationFactory()
                        .generateInformationPopupNotification(
                                ResourceBundleManager.getApplicationBundle().getString("appFullName"),
                                "Finish check for new issues.", stage);
            });
            automatic = true;
        }
        fillData();
    }

    /**
     * The shared object is read before the thread test so the field is current on any thread; the
     * widgets are then updated only on the FX thread, re-posting the call there when needed.
     */
    private void fillData() {
        certificatesData = (AvailableCertificatesData) context.getRegisteredObject("AVAILABLE_CERT_DATA");
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(this::fillData);
            return;
        }
        // An empty list shows the label and hides the table; rows are rebuilt only when the list
        // has entries.
        noCertsLabel.setVisible(certificatesData.getAvailableCertificatesList().isEmpty());
        certsTable.setVisible(!certificatesData.getAvailableCertificatesList().isEmpty());
        ((ContentController) context.getRegisteredObject(ContentController.class)).disableRequestButton(certificatesData.getActiveCertRequest() == null);
        if (!certificatesData.getAvailableCertificatesList().isEmpty()) {
            List<CertsTableData> downloadTableList = new LinkedList<>();
            String profile;
            for (CertRequestData certRequestData : certificatesData.getAvailableCertificatesList()) {
                try {
                    // The profile name is used as a bundle key for a translated label; a missing
                    // key throws MissingResourceException and the raw profile name is shown
                    // instead.
                    profile = ResourceBundleManager.getApplicationBundle().getString(certRequestData.getCertRequestProfile());
                } catch (MissingResourceException e) {
                    profile = certRequestData.getCertRequestProfile();
                }
                // Non-PFX requests get the " - SmartCard" suffix, which action() and updateItem
                // test with contains("SmartCard") to tell smart cards from PFX files. The
                // activation date is shown only when the state is neither ERROR nor NEW and a date
                // exists; otherwise a dash line.
                downloadTableList.add(
                        new CertsTableData(
                                certRequestData.getRequestType() == CertRequestDataTypeEnum.PFX ? profile : profile + " - SmartCard",
                                certRequestData.getCertAuthData().getLocator(),
                                (certRequestData.getCertState() != CertState.ERROR && certRequestData.getCertState() != CertState.NEW) && certRequestData.getActivationDate() != null ? certRequestData.formattedActivationDate() : "-------------------------------",
                                certRequestData.getCertState()));
            }
            ObservableList<CertsTableData> downloadTableDataList = FXCollections
                    .observableArrayList(downloadTableList);
            // setAll replaces the contents of the table's existing list, so the columns and cell
            // factories stay attached.
            certsTable.getItems().setAll(downloadTableDataList);
        }
    }

    /**
     * Adds an untitled column 180 to 300 pixels wide whose cells hold the per-row action button.
     */
    private void addButtonToTable() {
        TableColumn<CertsTableData, Void> buttonColumn = new TableColumn<>();
        buttonColumn.setMinWidth(180);
        buttonColumn.setPrefWidth(180);
        buttonColumn.setMaxWidth(300);
        buttonColumn.setResizable(true);
        buttonColumn.setCellFactory(this::tableCellFactory);

        certsTable.getColumns().add(buttonColumn);
        System.out.println(certsTable.getColumns().size());
    }

    /**
     * Each cell owns one button that is reused as the cell is recycled across rows; updateItem
     * restyles it for the row's state, and action reads the row's state again at click time.
     */
    private TableCell<CertsTableData, Void> tableCellFactory(TableColumn<CertsTableData, Void> param) {
        return new TableCell<CertsTableData, Void>() {
            private final Button btn = new Button();

            {
                btn.setPrefHeight(26.0);
                btn.setPrefWidth(150.0);
                btn.setStyle("-fx-font-size:12px; -fx-background-color: #404041; -fx-background-radius: 0; -fx-font-family: \"Open Sans Semibold\";");
                btn.setTextFill(Color.WHITE);
                btn.setOnAction((ActionEvent e) -> action(e));
            }

            private void action(ActionEvent event) {
                CertsTableData data = getTableView().getItems().get(getIndex());
                // Smart-card ACTIVATED or NEEDS_DOWNLOAD downloads, DOWNLOADED or PFX ACTIVATED
                // exports, ERROR reopens activation, NEEDS_RENOVATION opens the renovation link;
                // any other state does nothing, and updateItem disables the button for those.
                if ((data.getCertState() == CertState.ACTIVATED&&data.getCertificate().contains("SmartCard")) || data.getCertState() == CertState.NEEDS_DOWNLOAD) {
                    downloadCertRequestService.downloadData(certificatesData, data.getLocator());
                } else if (data.getCertState() == CertState.DOWNLOADED || (data.getCertState() == CertState.ACTIVATED&&!data.getCertificate().contains("SmartCard")) ){
                    exportData(data.getLocator());
                } else if (data.getCertState() == CertState.ERROR) {
                    activateData(data.getLocator());
                } else if (data.getCertState() == CertState.NEEDS_RENOVATION) {
                    renovate(data.getLocator());
                }
            }

            @Override
            public void updateItem(Void item, boolean empty) {
                try {
                    // Recycled cells can have an index of -1 or past the end of the items, so
                    // those get no restyling; any exception while restyling is only logged so
                    // rendering carries on.
                    if (getIndex() >= 0 && getIndex() < param.getTableView().getItems().size()) {
                        CertsTableData data = param.getTableView().getItems().get(getIndex());
                        // NEW is tested with a plain if, but it matches none of the else-if
                        // branches that follow, so it still ends up with a single disabled,
                        // text-like style.
                        if (data.getCertState() == CertState.NEW) {
                            btn.setText(ResourceBundleManager.getApplicationBundle().getString("processActivation"));
                            btn.setTextFill(Color.web("#000000"));
                            btn.setStyle("-fx-background-color: transparent; -fx-font-family: 'Open Sans Light';-fx-font-style: italic; -fx-font-size: 14; -fx-text-alignment: left");
                            btn.setDisable(true);
                            btn.setAlignment(Pos.CENTER_LEFT);
                            btn.setPrefWidth(150.0);
                        }
                        // Waiting states (downloading, pending emission, CSR created) show italic,
                        // transparent, disabled text instead of an active button.
                        if (data.getCertState() == CertState.DOWNLOADING) {
                            btn.setText(ResourceBundleManager.getApplicationBundle().getString("processDownloading"));
                            btn.setTextFill(Color.web("#000000"));
                            btn.setStyle("-fx-background-color: transparent; -fx-font-family: 'Open Sans Light';-fx-font-style: italic; -fx-font-size: 14; -fx-text-alignment: left");
                            btn.setDisable(true);
                            btn.setAlignment(Pos.CENTER_LEFT);
                            btn.setPrefWidth(150.0);
                        } else if (data.getCertState() == CertState.PENDING) {
                            btn.setText(ResourceBundleManager.getApplicationBundle().getString("pendingEmission"));
                            btn.setTextFill(Color.web("#000000"));
                            btn.setStyle("-fx-background-color: transparent; -fx-font-family: 'Open Sans Light';-fx-font-style: italic; -fx-font-size: 14; -fx-text-alignment: left");
                            btn.setDisable(true);
                            btn.setAlignment(Pos.CENTER_LEFT);
                            btn.setPrefWidth(150.0);
                        } else if (data.getCertState() == CertState.CSR_MANUAL) {
                            btn.setText("CSR Creado");
                            btn.setTextFill(Color.web("#000000"));
                            btn.setStyle("-fx-background-color: transparent; -fx-font-family: 'Open Sans Light';-fx-font-style: italic; -fx-font-size: 14; -fx-text-alignment: left");
                            btn.setDisable(true);
                            btn.setAlignment(Pos.CENTER_LEFT);
                            btn.setPrefWidth(150.0);
                        } else if ((data.getCertState() == CertState.ACTIVATED&&data.getCertificate().contains("SmartCard")) || data.getCertState() == CertState.NEEDS_DOWNLOAD) {
                            btn.setText(ResourceBundleManager.getApplicationBundle().getString("downloadMenuButton"));
                            btn.setPrefHeight(26.0);
                            btn.setPrefWidth(150.0);
                            btn.setStyle("-fx-font-size:12px; -fx-background-color: #404041; -fx-background-radius: 0; -fx-font-family: \"Open Sans Semibold\";");
                            btn.setTextFill(Color.WHITE);
                            btn.setAlignment(Pos.CENTER);
                            btn.setDisable(false);
                        } else if (data.getCertState() == CertState.DOWNLOADED || (data.getCertState() == CertState.ACTIVATED&&!data.getCertificate().contains("SmartCard"))) {
                            btn.setText(ResourceBundleManager.getApplicationBundle().getString("exportMenuButton"));
                            btn.setPrefHeight(26.0);
                            btn.setPrefWidth(150.0);
                            btn.setStyle("-fx-font-size:12px; -fx-background-color: #404041; -fx-background-radius: 0; -fx-font-family: \"Open Sans Semibold\";");
                            btn.setTextFill(Color.WHITE);
                            btn.setAlignment(Pos.CENTER);
                            btn.setDisable(false);
                        } else if (data.getCertState() == CertState.ERROR) {
                            btn.setText(ResourceBundleManager.getApplicationBundle().getString("errorButton"));
                            btn.setPrefHeight(26.0);
                            btn.setPrefWidth(150.0);
                            btn.setStyle("-fx-font-size:12px; -fx-background-color: #404041; -fx-background-radius: 0; -fx-font-family: \"Open Sans Semibold\";");
                            btn.setTextFill(Color.WHITE);
                            btn.setAlignment(Pos.CENTER);
                            btn.setDisable(false);
                        } else if (data.getCertState() == CertState.NEEDS_RENOVATION) {
                            btn.setText(ResourceBundleManager.getApplicationBundle().getString("renovate"));
                            btn.setPrefHeight(26.0);
                            btn.setPrefWidth(150.0);
                            btn.setStyle("-fx-font-size:12px; -fx-background-color: #404041; -fx-background-radius: 0; -fx-font-family: \"Open Sans Semibold\";");
                            btn.setTextFill(Color.WHITE);
                            btn.setAlignment(Pos.CENTER);
                            btn.setDisable(false);
                        }
                    }
                } catch (Exception e) {
                    log.warn("error actualizando la tabla", e);
                }
                // Called after restyling; empty rows get no graphic so a recycled cell does not
                // keep showing an old button.
                super.updateItem(item, empty);

                if (empty) {
                    setGraphic(null);
                } else {
                    setGraphic(btn);
                }
            }
        };
    }

    /**
     * Flow action that downloads the currently active request; it depends on certificatesData
     * already being loaded by fillData.
     */
    @ActionMethod("downloadData")
    public void downloadData() {
        CertRequestData certRequestData = certificatesData.getActiveCertRequest();
        downloadCertRequestService.downloadData(certificatesData, certRequestData.getCertAuthData().getLocator());
    }

    /**
     * An unknown locator throws CertCreatorExportException inside the try; the catch logs it and
     * throws a new CertCreatorExportException, so every failure here reaches the caller as that
     * type.
     */
    private void exportData(String locator) {
        try {
            CertRequestData certRequestData = certificatesData
                    .getCertRequestDataByLocator(locator);
            if (certRequestData == null) {
                throw new CertCreatorExportException();
            }
            context.register("CERT_DATA_TO_PROCESS", certRequestData);
            next(ExportController.class);
        } catch (Exception e) {
            Log4jFacade.logException(ActivatedCertsModuleController.class, "Exception occurred", e);
            throw new CertCreatorExportException();
        }
    }

    /**
     * Makes the row's request the active one and reopens RequestDataController; a failure is
     * logged and shown as an "activationError" alert.
     */
    private void activateData(String locator) {
        try {
            CertRequestData certRequestData = certificatesData
                    .getCertRequestDataByLocator(locator);
            certificatesData.setActiveCertRequest(certRequestData);
            next(RequestDataController.class);
        } catch (Exception e) {
            Log4jFacade.logException(ActivatedCertsModuleController.class, "Exception occurred", e);
            MessageDialogFactoryImpl.getMessageDialogFactory().generateAlertMessage(
                    ResourceBundleManager.getErrorMessage(e.getMessage()), "activationError",
                    Alert.AlertType.ERROR);
        }
    }

    /**
     * Checks again that renovation is required, then opens the link in the default browser when
     * the desktop supports BROWSE; an empty link or unsupported desktop does nothing, and a bad
     * URI or IO failure is only logged.
     */
    private void renovate(String locator) {
        if (DownloaderUtils.renovationRequired(locator)) {
            String link = DownloaderUtils.getRenovationLink(locator);
            if (!link.isEmpty()) {
                if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                    try {
                        Desktop.getDesktop().browse(new URI(link));
                    } catch (IOException | URISyntaxException e) {
                        log.error(e);
                    }
                }
            }
        }
    }
}
