/*
 * Lists the stored certificate requests in a table and lets the user import a PFX file, poll for
 * newly issued certificates, and download, export, activate or renew each entry. The shared
 * AvailableCertificatesData object is read from the flow context under "AVAILABLE_CERT_DATA", and
 * fillData rebuilds the table rows from it on the JavaFX thread. Background threads for import,
 * periodic status polling and download change the request states, then hand UI work back through
 * Platform.runLater. Import and download threads add their names to the shared "APP_THREADS" list
 * and remove them when they finish. The context keys "DOWNLOAD_FLOW" and "SECRET_PIN" let an
 * import pass its PIN to the download it may start.
 */
package anf.jfxclient.controllers.modules;

import anf.jfxclient.api.CertRequestDataBuilder;
import anf.jfxclient.api.DownloaderUtils;
import anf.jfxclient.api.IssuedCertDownloader;
import anf.jfxclient.api.SmsRequiredService;
import anf.jfxclient.controllers.shared.NavigationMenuController;
import anf.jfxclient.controllers.viewController.ViewControllerImpl;
import anf.jfxclient.exceptions.CertCreatorActivationException;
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
import anf.jfxclient.models.DownloadCertificateResult;
import anf.jfxclient.popupNotification.PopupNotificationFactory;
import anf.jfxclient.resourceBundle.ResourceBundleManager;
import anf.jfxclient.util.CompilationDataUtil;
import anf.jfxclient.util.FileUtils;
import anf.jfxclient.util.StringUtils;

import com.renmetia.cryptotoken.tkmanager.ManagerType;

import io.datafx.controller.ViewController;
import io.datafx.controller.flow.action.ActionMethod;
import io.datafx.controller.flow.action.ActionTrigger;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.NoSuchProviderException;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.TimeUnit;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Hyperlink;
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
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.util.Callback;
import javafx.util.Duration;

import javax.annotation.PostConstruct;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@ViewController(value = "/anf/jfxclient/views/modules/view_activated_certs_module.fxml")
public class ActivatedCertsModuleController extends ViewControllerImpl implements Initializable {

    /**
     * Log4j logger, used directly only for download and browser errors; the other paths log
     * through Log4jFacade.
     */
    private static final Logger log = LogManager.getLogger(ActivatedCertsModuleController.class);

    /**
     * Rows are CertsTableData values built by fillData; an extra button column is appended by
     * addButtonToTable.
     */
    @FXML private TableView<CertsTableData> certsTable;
    @FXML private TableColumn<CertsTableData, String> certColumn;
    @FXML private TableColumn<CertsTableData, String> locatorColumn;
    @FXML private TableColumn<CertsTableData, String> activationDateColumn;
    /**
     * Cached reference to the shared certificate store, reassigned from the context on every
     * fillData call; updateCerStates, CopyToClipboard and the download, export and activation
     * paths read it, so fillData must have run once before they do.
     */
    private AvailableCertificatesData certificatesData;
    @FXML private Hyperlink supportLink;
    /**
     * Helper services created per controller instance: one decides whether activation needs a
     * second SMS code, one queries and downloads issued certificates, and one builds a fresh
     * request from the auth data.
     */
    private SmsRequiredService smsRequiredService = new SmsRequiredService();
    private IssuedCertDownloader issuedCertDownloader = new IssuedCertDownloader();
    private CertRequestDataBuilder requestDownloader = new CertRequestDataBuilder();

    @FXML @ActionTrigger("updateButton")
    private Button updateButton;
    /**
     * Starts a manual status check: shows a "checking" popup on the FX thread, marks the run as
     * manual, and runs updateCerStates off the UI thread.
     */
    @ActionMethod("updateButton")
    //Evento de Click en el boton Update, comprueba las emisiones de todos los certificados activados
    private void updateButton() {
        // The popup is queued with runLater so it is built on the JavaFX thread, whatever thread
        // DataFX uses to call the action.
        Platform.runLater(() -> {
            Log4jFacade.log(ActivatedCertsModuleController.class,"NOTIFICACION comprobando emisiones",
                                            LogType.INFO);
            PopupNotificationFactory.getPopupNotificationFactory().generateInformationPopupNotification(
                    ResourceBundleManager.getApplicationBundle().getString("appFullName"),
                    "Checking for new issues.",
                    (Stage) context.getRegisteredObject("PRIMARY_STAGE"));
        });
        // Cleared before the thread starts so updateCerStates sees a manual run and shows the
        // "finished" popup; updateCerStates sets it back to true afterwards.
        automatic = false;
        // The thread name only carries the current date text for logs; unlike the import and
        // download threads, it is not added to "APP_THREADS".
        final String threadName = "updateCerStates" + new Date().toString();
        Thread updateThread = new Thread(this::updateCerStates);
        // Daemon, so a status check still in progress does not keep the JVM alive after the UI
        // closes.
        updateThread.setDaemon(true);
        updateThread.setName(threadName);
        updateThread.start();
    }

    @FXML @ActionTrigger("addButton")
    private Button addButton;
    /**
     * Bound to the addButton trigger; it only forwards to importNewPFX.
     */
    @ActionMethod("addButton")
    //Evento de Click en el boton Import PFX, importa un nuevo archivo PFX
    private void addButton() {
        // The whole import, including the blocking PIN dialog, starts from this click.
        importNewPFX();
    }

    //Importa un nuevo archivo PFX
    private void importNewPFX() {
        // Opens a file chooser filtered by "pfx" in the per-user application data folder; a null
        // result means the user cancelled and nothing happens.
        File selectedFile = FileChooserFactoryImpl.getFileChooserFactory().generateSelectFileChooser(
                CompilationDataUtil.getAppDataUserDir(), "pfx", context);
        if (selectedFile != null) {
            // Disabled while the import is in progress to stop a second import; it is re-enabled
            // if the PIN dialog is cancelled, or by asyncImport when it finishes.
            addButton.setDisable(true);
            Log4jFacade.log(ActivatedCertsModuleController.class,
                                            "NOTIFICACION comprobando emisiones", LogType.INFO);
            String pin = "";
            // Blocks on a password dialog; only OK with a non-empty value continues, and an empty
            // PIN is treated the same as Cancel.
            DialogReturn dialogReturn =
                        MessageDialogFactoryImpl.getMessageDialogFactory().generatePasswordDialog(
                        ResourceBundleManager.getApplicationBundle().getString("insertPfxPin"),
                        "", ResourceBundleManager.getApplicationBundle().getString("import"),
                        ResourceBundleManager.getApplicationBundle().getString("cancelButton"));
            if (dialogReturn.getSelectedOption() == ButtonType.OK && dialogReturn.getValue() != null
                        && !dialogReturn.getValue().equalsIgnoreCase("")) {
                pin = dialogReturn.getValue();
                // Stores the PIN in the flow context so downloadData can reuse it without
                // prompting when an import immediately triggers a download.
                context.register("SECRET_PIN", pin);
                PopupNotificationFactory.getPopupNotificationFactory().
                        generateInformationPopupNotification(
                        ResourceBundleManager.getApplicationBundle().getString("appFullName"),
                        "The certificate " + selectedFile.getName() +
                        " is being imported. Checking for new issues...",
                        (Stage) context.getRegisteredObject("PRIMARY_STAGE"));

                // The name uses the epoch milliseconds, so two imports started in different
                // milliseconds get distinct entries in "APP_THREADS".
                final String threadName = "importingNewCertificate" +
                                                                new Date().getTime();
                // Copied into an effectively final local so the lambda can capture it.
                String finalPin = pin;
                Thread importThread = new Thread(() ->
                                                    asyncImport(selectedFile, finalPin, threadName));
                importThread.setDaemon(true);
                importThread.setName(threadName);
                ((List<String>) context.getRegisteredObject(
                        "APP_THREADS")).add(threadName);
                // The name is registered before start so the thread's own removal in its finally
                // block always finds it.
                importThread.start();
            } else {
                // Reached on Cancel or an empty PIN; the import never starts, so the button has to
                // be re-enabled here.
                addButton.setDisable(false);
            }
        }
    }

    //Hilo de ejecucion para importar un nuevo PFX
    @SuppressWarnings("unchecked")
    public void asyncImport(File selectedFile, String pin, String threadName) {
        // Runs on the import thread. The file name, with the ".pfx" pattern removed, and a fixed
        // profile serve as fallbacks in case the locator and profile cannot be read from the PFX.
        String locator = selectedFile.getName().replaceAll(".pfx", "");
        String profile = "CERT_IMPORTADO";
        // The local variable shadows the field on purpose: this thread works on the store taken
        // from the context, not on the controller's cached copy.
        AvailableCertificatesData certificatesData = (AvailableCertificatesData)
                context.getRegisteredObject("AVAILABLE_CERT_DATA");
        // The auth data carries only the locator; the two other fields stay empty because an
        // imported PFX needs no activation codes.
        CertAuthData userLogin = new CertAuthData(locator,"","");
        CertRequestData certRequestData = new CertRequestData(userLogin,profile);
        // Marked as the active request before validation, so other views see the entry being
        // imported.
        certificatesData.setActiveCertRequest(certRequestData);
        try {
            // Reads the locator and profile from the PFX with the PIN; any failure, including a
            // wrong PIN or a missing map key, is only logged and the import goes on with whatever
            // values were already applied.
            Map<String, String> map = issuedCertDownloader.getCertDataFromPFX(selectedFile, pin);
            locator = map.get("locator").toString();
            profile = map.get("profile").toString();
            certRequestData.getCertAuthData().setLocator(locator);
            certRequestData.setCertRequestProfile(profile);
        } catch (Exception e){
            Log4jFacade.logException(ActivatedCertsModuleController.class,
                                            "Cant find locator in system", e);
        }
        // Target layout is <app data dir>/ANFCM repository/<locator>/<locator>.pfx, one folder per
        // locator, which the failure paths delete as a unit.
        File anfcmRepository = new File(CompilationDataUtil.getAppDataUserDir(),
                                        "ANFCM repository");
        File certRepository = new File(anfcmRepository,locator);
        File pfxFile = new File(certRepository,locator + ".pfx");
        pfxFile.getParentFile().mkdirs();
        try {
            // Files.copy without options throws FileAlreadyExistsException if the target exists;
            // that, like any IOException, leaves the request pointing at the file the user
            // selected.
            Files.copy(Paths.get(selectedFile.getPath()), Paths.get(pfxFile.getPath()));
        } catch (IOException e) {
            Log4jFacade.logException(ActivatedCertsModuleController.class,
                                            "Error importing certificate File to new repo", e);
            pfxFile = selectedFile;
        }
        certRequestData.setPfx(pfxFile);
        certRequestData.setRequestType(CertRequestDataTypeEnum.PFX);
        certRequestData.setActivationDate(new Date());
        // Adds the request to the store before the certificate is checked, so every failure path
        // below must remove it again.
        certificatesData.updateCertificate(certRequestData);
        Alert.AlertType messageType;
        String headerMessage;
        // Effectively final copy of the locator, needed by the dialog lambdas.
        String finalLocator = locator;
        try {
            // Loads the certificate with the PIN; a self-signed certificate is rejected through
            // the CertCreatorDownloadException handler, which removes the entry and its folder.
            X509Certificate cert = DownloaderUtils.getCertFromPFK(pfxFile, pin);
            if (DownloaderUtils.isSelfSigned(cert)) {
                throw new CertCreatorDownloadException("ERR_SELF_SIGNED");
            }
            // If the certificate has already been renewed, the import continues straight into a
            // download: "DOWNLOAD_FLOW" set to "IMPORT" makes downloadData reuse the SECRET_PIN
            // and makes the download result handlers clean up as an import.
            if (DownloaderUtils.hasBeenRenovated(locator)){
                certRequestData.setCertState(CertState.ACTIVATED);
                context.register("DOWNLOAD_FLOW", "IMPORT");
                Platform.runLater(() -> downloadData(certRequestData.getCertAuthData().
                                                                            getLocator()));
            }else if (DownloaderUtils.renovationRequired(locator)){
                certRequestData.setCertState( CertState.NEEDS_RENOVATION);
                String link = DownloaderUtils.getRenovationLink(locator);
                Map<String, String> linkMap = new HashMap<>();
                linkMap.put("linkText", link);
                linkMap.put("link", link);
                Platform.runLater(() -> MessageDialogFactoryImpl.getMessageDialogFactory().
                    generateAlertSuccessMessageWithLinks("El certificado con " +
                        ResourceBundleManager.getApplicationBundle().getString("locator") + " " +
                        finalLocator +"\n" + "necesita ser renovado.\nPuede " +
                        "renovar aquí: ", "importComplete", linkMap));
                Platform.runLater(() -> addButton.setDisable(false));
            } else {
                // Plain case: the certificate is valid and not renewed, so it is simply stored as
                // ACTIVATED.
                certRequestData.setCertState(CertState.ACTIVATED);
                Platform.runLater(() -> addButton.setDisable(false));
            }
        } catch (CertCreatorDownloadException e) {
            // These two error codes still count as a completed import: the certificate stays
            // ACTIVATED and the user gets a warning instead of an error.
            if (e.getMessage().equalsIgnoreCase("ERR_NO_REQUESTS_ISSUED") ||
                                        e.getMessage().equalsIgnoreCase("ERR_RENOVATION_CONFIRMED")){
                certRequestData.setCertState(CertState.ACTIVATED);
                headerMessage = "importComplete";
                messageType = Alert.AlertType.WARNING;
            } else {
                // Any other download error undoes the import by removing the request from the
                // store and deleting its repository folder.
                certificatesData.removeCertificate(certRequestData);
                FileUtils.deleteFile(certRepository);
                headerMessage = "importError";
                messageType = Alert.AlertType.ERROR;
            }
            // The exception message is used as a key into the error bundle, and the locator is
            // appended to the dialog text.
            Platform.runLater(() -> MessageDialogFactoryImpl.getMessageDialogFactory().
                    generateAlertMessage(ResourceBundleManager.getErrorMessage(e.getMessage()) +
                    "\n" + ResourceBundleManager.getApplicationBundle().getString("locator") +
                            " " + finalLocator,headerMessage, messageType));
        } catch (Exception e) {
            // Unexpected failures are logged, reported with the same message-key lookup, and
            // rolled back the same way as a rejected certificate.
            Log4jFacade.logException(ActivatedCertsModuleController.class,e.getMessage(), e);
            Platform.runLater(() -> MessageDialogFactoryImpl.getMessageDialogFactory().
                    generateAlertMessage(ResourceBundleManager.getErrorMessage(e.getMessage()) +
                    "\n" + ResourceBundleManager.getApplicationBundle().getString("locator") +
                            " " + finalLocator, "importError", Alert.AlertType.ERROR));
            certificatesData.removeCertificate(certRequestData);
            FileUtils.deleteFile(certRepository);
        } finally {
            // Runs on every outcome: it re-enables import, saves the store, and refreshes the
            // table and view on the FX thread.
            Platform.runLater(() -> addButton.setDisable(false));
            certificatesData.saveChange();
            // Safe to call from this worker thread because fillData re-posts itself to the FX
            // thread.
            fillData();
            Platform.runLater(() -> {
                // Navigating to this same view makes DataFX rebuild it with the updated data.
                this.navigateToView(ActivatedCertsModuleController.class,
                    ActivatedCertsModuleController.class);
            });
            //Elimina el hilo del registro cuando termina la ejecucion.
            List<String> threads = (List<String>)
                    context.getRegisteredObject("APP_THREADS");
            // Removes this import's name from the shared thread registry it was added to in
            // importNewPFX.
            threads.remove(threadName);
            if (threads.isEmpty()) {
                System.exit(0);
            }
        }
    }
    /**
     * True for the initial and timed checks; a manual click sets it to false so updateCerStates
     * shows a "finished" popup, and updateCerStates then sets it back to true. It is written by
     * the FX thread and read by the worker thread.
     */
    boolean automatic = true;
    /**
     * Called once by DataFX after it creates the controller and injects the fields; it wires the
     * table interactions, does the first fill, and starts the polling.
     */
    @PostConstruct
    //Invocado automaticamente cuando el flujo DataFX crea el controlador
    public void init(){
        // Shows the support address as a tooltip; the mail action itself is attached by
        // HelpModuleController.mailToSupport.
        supportLink.setTooltip(new Tooltip("soporte@helpdesk.example"));
        HelpModuleController.mailToSupport(supportLink);
        // Ctrl+C on the table copies the locator of the focused row.
        certsTable.setOnKeyReleased(evt -> {
            if (evt.isControlDown() && evt.getCode() == KeyCode.C) {
                CopyToClipboard();
            }});
        // A right-click opens a one-item context menu that does the same copy.
        final ContextMenu cm = new ContextMenu();
        MenuItem copyMenu = new MenuItem(ResourceBundleManager.getApplicationBundle().
                getString("copy"));
        copyMenu.setOnAction(event -> CopyToClipboard());
        cm.getItems().add(copyMenu);
        certsTable.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
            if (event.getButton() == MouseButton.SECONDARY) {
                cm.show(certsTable, event.getScreenX(), event.getScreenY());
            }});
        // Must run before the update thread below, because updateCerStates iterates the
        // certificatesData field that fillData assigns.
        fillData();
        // Each row opens the activation data view on a double-click, but only for non-empty rows;
        // the row's request becomes the active request first so that view shows it.
        certsTable.setRowFactory( tv -> {
            TableRow<CertsTableData> row = new TableRow <>();
            row.setOnMouseClicked(event -> {
                if (event.getClickCount() == 2 && (!row.isEmpty()) ) {
                    CertsTableData rowData = row.getItem();
                    certificatesData.setActiveCertRequest(certificatesData.
                            getCertRequestDataByLocator(rowData.getLocator()));
                    // Writes the locator to standard output only.
                    System.out.println(rowData.getLocator());
                    navigateToView(ActivatedCertsModuleController.class,
                                            ActivationModuleDataController.class);
                    // Tells the navigation menu that the active request has changed.
                    executeHandleAction(NavigationMenuController.class,
                                            "notifyActiveCertRequest");
                }});
            return row ;
        });
        //Crea el hilo para actualizar el estado del certificado
        final String threadName = "updateCerStates" + new Date().toString();
        Thread updateThread = new Thread(this::updateCerStates);
        updateThread.setDaemon(true);
        updateThread.setName(threadName);
        updateThread.start();
        //Ejecuta updateCerStates cada 5min
        final Timeline updateStatesTimeline = new Timeline(
        new KeyFrame(Duration.minutes(5),event -> {
            Thread timedThread = new Thread(this::updateCerStates);
            timedThread.setDaemon(true);
            timedThread.setName("updateCerStates" + new Date().toString());
            timedThread.start();
        }));
        updateStatesTimeline.setCycleCount(Timeline.INDEFINITE);
        updateStatesTimeline.play();
    }
    //Copia al portapapeles el locator correspondiente a la fila seleccionada
    private void CopyToClipboard() {
        final int index = certsTable.getSelectionModel().getFocusedIndex();
        if ( index >= 0) {
            // The row's locator is looked up in the store and the stored request's locator is
            // copied, so the text comes from the data model rather than the table cell.
            CertRequestData certRequestData = certificatesData.getCertRequestDataByLocator(
                    certsTable.getItems().get(index).getLocator());
            String value = certRequestData.getCertAuthData().getLocator();
            Clipboard clipboard = Clipboard.getSystemClipboard();
            final ClipboardContent content = new ClipboardContent();
            content.putString(value);
            clipboard.setContent(content);
        }
    }
    //Comprueba las emisiones de todos los certificados activados, y actualiza el estado de
    //Los cerificados, Se ejecuta cada 5min desde el metodo init.
    @SuppressWarnings("unchecked")
    private void updateCerStates() {
        // The Update button stays disabled for the whole pass, so a manual check cannot overlap a
        // manual one; timed runs can still overlap.
        Platform.runLater(() -> updateButton.setDisable(true));
        Log4jFacade.log(ActivatedCertsModuleController.class,"Actualizando estado de " +
                                        "certificados", LogType.INFO);
        for (CertRequestData certRequestData : certificatesData.getAvailableCertificatesList()){
            boolean isEmitted;
            // Requests still waiting for issuance are queried only once more than
            // getIssuedInterval() minutes have passed since activation.
            if (certRequestData.getCertState() == CertState.PENDING ||
                        certRequestData.getCertState() == CertState.CSR_MANUAL) {
                Log4jFacade.log(ActivatedCertsModuleController.class,"Actualizando"
                                            + " certificado " + certRequestData.getCertAuthData().
                                            getLocator(), LogType.INFO);
                Date actualDate = new Date();
                // Example: activated at 10:00:00 and checked at 10:07:30 gives 450000 ms, which
                // toMinutes truncates to 7; if the interval were 5, 7 > 5 and the server is
                // queried.
                long difference = actualDate.getTime() - certRequestData.getActivationDate().
                                                                                getTime();
                long diffMinutes = TimeUnit.MILLISECONDS.toMinutes(difference);
                Log4jFacade.log(ActivatedCertsModuleController.class,"Tiempo desde "
                                            + "activacion: " + diffMinutes + " minutos.",
                                            LogType.INFO);
                if (diffMinutes > CompilationDataUtil.getIssuedInterval()) {
                    try {
                        try {
                            Log4jFacade.log(ActivatedCertsModuleController.class,"Comprobando"
                                                        + " emision", LogType.INFO);
                            // Certificates with the AR flag are checked by locator, using the CSR
                            // for PFX requests or the token type and serial number for smart
                            // cards; other certificates are checked by CSR alone.
                            if (certRequestData.isArCert()){
                                if (certRequestData.getRequestType() == CertRequestDataTypeEnum.PFX){
                                    isEmitted = issuedCertDownloader.isSignCertEmitted(
                                            certRequestData.getCsr(),
                                            certRequestData.getCertAuthData().getLocator());
                                } else {
                                    // ManagerType.valueOf throws IllegalArgumentException when the
                                    // stored token type is not a constant name; the inner catch
                                    // logs it and the loop moves on.
                                    isEmitted = issuedCertDownloader.isSignCertEmitted(
                                            ManagerType.valueOf(certRequestData.
                                                                        getSmartCardType()),
                                            certRequestData.getSerialNumber(),
                                            certRequestData.getCertAuthData().getLocator());
                                }
                            } else {
                                isEmitted = issuedCertDownloader.isCertEmitted(
                                        certRequestData.getCsr());
                            }
                            Log4jFacade.log(ActivatedCertsModuleController.class,
                                                            "Estado de emision: " + isEmitted,
                                                            LogType.INFO);
                            // On issuance the state becomes ACTIVATED and is saved at once, and a
                            // popup names the locator; the popup is built on the FX thread.
                            if (isEmitted) {
                                certRequestData.setCertState(CertState.ACTIVATED);
                                fillData();
                                certificatesData.saveChange();
                                Platform.runLater(() -> {
                                    Log4jFacade.log(ActivatedCertsModuleController.class,
                                    "NOTIFICACION el certificado ha " +
                                                                "sido emitido", LogType.INFO);
                                    PopupNotificationFactory.getPopupNotificationFactory().
                                            generateInformationPopupNotification(
                                            ResourceBundleManager.getApplicationBundle().
                                                                            getString("appFullName"),
                                            ResourceBundleManager.getApplicationBundle().
                                                                            getString("theRequest") +
                                                    certRequestData.getCertAuthData().
                                                                            getLocator() +
                                            " " + ResourceBundleManager.getApplicationBundle().
                                                                            getString("isEmitted"),
                                            (Stage) context.getRegisteredObject(
                                                                            "PRIMARY_STAGE")
                                    );
                                });
                            }
                        }catch (Exception e){
                            // A NoSuchProviderException cause is logged as a short connection
                            // warning without a stack trace; other errors get both a warning and
                            // the full exception.
                            if (e.getCause() instanceof NoSuchProviderException) {
                                Log4jFacade.logWarn(ActivatedCertsModuleController.class,
                                        "Update data error: Connection Problem");
                            }else{
                                Log4jFacade.logWarn(ActivatedCertsModuleController.class,
                                        "Update data error: " + e.getMessage());
                                Log4jFacade.logException(ActivatedCertsModuleController.class,
                                                                e.getMessage(), e);
                            }
                        }
                    } catch (Throwable e) {
                        //Cualquier otro error se ignora para continuar con el resto de certificados
                    }
                }
            } else {
                // Certificates already activated or awaiting renewal are checked for a renewed
                // certificate instead.
                if (certRequestData.getCertState() == CertState.NEEDS_RENOVATION ||
                        certRequestData.getCertState() == CertState.ACTIVATED) {
                    Log4jFacade.log(ActivatedCertsModuleController.class,
                                                "Comprobando emision " + certRequestData,
                                                LogType.INFO);
                    isEmitted = issuedCertDownloader.isCertRenewed(certRequestData);
                    Log4jFacade.log(ActivatedCertsModuleController.class,
                                                    "Estado de emision: " + isEmitted,
                                                    LogType.INFO);
                    // A renewed certificate only triggers a table refresh here; its state is not
                    // changed in this branch.
                    if (isEmitted) {
                        this.fillData();
                    } else if (certRequestData.isArCert()) {
                        try {
                            String locator = certRequestData.getCertAuthData().getLocator();
                            if (certRequestData.getCertState() == CertState.ACTIVATED) {
                                if (issuedCertDownloader.isSignCertEmitted(
                                                certRequestData.getCsr(), locator)) {
                                    certRequestData.setCertState(CertState.NEEDS_DOWNLOAD);
                                }
                            } else {
                                if (DownloaderUtils.hasBeenRenovated(locator)){
                                    certRequestData.setCertState(CertState.NEEDS_DOWNLOAD);
                                }else if (DownloaderUtils.renovationRequired(locator)){
                                    certRequestData.setCertState(
                                                                CertState.NEEDS_RENOVATION);
                                }
                            }
                        } catch (Exception e) {
                            // Only a warning is logged, so one failed renewal check does not stop
                            // the remaining certificates.
                            Log4jFacade.logWarn(ActivatedCertsModuleController.class,
                                    "Update data error: " + e.getMessage());
                        }
                    }
                }
            }
        }
        Platform.runLater(() -> updateButton.setDisable(false));
        // Only manual runs announce that they have finished; the flag is then set back to true so
        // the next timed run stays silent.
        if (!automatic) {
            Platform.runLater(() -> {
                Log4jFacade.log(ActivatedCertsModuleController.class,"NOTIFICACION "
                                                +"comprobando emisiones", LogType.INFO);
                PopupNotificationFactory.getPopupNotificationFactory().
                        generateInformationPopupNotification(
                        ResourceBundleManager.getApplicationBundle().
                                                getString("appFullName"),
                        "Finish check for new issues.",
                        (Stage) context.getRegisteredObject("PRIMARY_STAGE"));
            });
            automatic = true;
        }
        // Final refresh so the table shows every state change made in this pass.
        fillData();
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // PropertyValueFactory finds the value by property name through reflection, so these
        // strings must match the property or getter names in CertsTableData.
        certColumn.setCellValueFactory(new PropertyValueFactory<>("certificate"));
        locatorColumn.setCellValueFactory(new PropertyValueFactory<>("locator"));
        activationDateColumn.setCellValueFactory(new PropertyValueFactory<>(
                "activationDate"));
        addButtonToTable();
    }

    /**
     * Rebuilds the table rows from the shared store. It may be called from any thread because it
     * re-posts itself to the FX thread.
     */
    @SuppressWarnings("unchecked")
    private void fillData() {
        // The field is refreshed before the thread check, so a worker thread that calls this also
        // sees the current store.
        certificatesData = (AvailableCertificatesData) context.getRegisteredObject(
                "AVAILABLE_CERT_DATA");
        // Off the FX thread the call is re-queued with runLater and the worker returns at once;
        // the table is then built on the FX thread.
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(this::fillData);
            return;
        }
        // With an empty store the table is neither cleared nor hidden, so it keeps whatever rows
        // it showed before.
        if (!certificatesData.getAvailableCertificatesList().isEmpty()) {
            certsTable.setVisible(true);
            List<CertsTableData> downloadTableList = new LinkedList<>();
            for (CertRequestData certRequestData :
                    certificatesData.getAvailableCertificatesList()) {
                String profile;
                try{
                    // The profile is shown through its bundle translation when a key exists;
                    // MissingResourceException falls back to the raw profile string, for example
                    // "CERT_IMPORTADO" when no such key is defined.
                    profile = ResourceBundleManager.getApplicationBundle().
                            getString(certRequestData.getCertRequestProfile());
                }catch (MissingResourceException e){
                    profile = certRequestData.getCertRequestProfile();
                }
                // PFX rows show the profile; all others get " - SmartCard" appended, and the
                // button cell and its action test for that suffix to tell smart-card rows from PFX
                // rows.
                downloadTableList.add( new CertsTableData((certRequestData.
                        getRequestType()== CertRequestDataTypeEnum.PFX) ?
                        profile : profile + " - SmartCard",
                        certRequestData.getCertAuthData().getLocator(),
                (certRequestData.getCertState() != CertState.ERROR &&
                        certRequestData.getCertState() != CertState.NEW &&
                        certRequestData.getActivationDate() != null) ?
                        certRequestData.formattedActivationDate() :
                        "-------------------------------",certRequestData.getCertState()));
            }
            ObservableList<CertsTableData> downloadTableDataList =
                                                FXCollections.observableArrayList(downloadTableList);
            // setAll replaces all items in one change, so the table gets a single update
            // notification.
            certsTable.getItems().setAll(downloadTableDataList);
        }
    }

    /**
     * Adds an unnamed Void column whose cells show a per-row button; because the column has no
     * value, each cell reads its row data by index from the table items.
     */
    private void addButtonToTable() {
        // A raw TableColumn is used here; its Void type means only the cell factory below matters.
        TableColumn<CertsTableData, Void> buttonColumn = new TableColumn();
        Callback<TableColumn<CertsTableData, Void>, TableCell<CertsTableData, Void>> cellFactory
                = new Callback<TableColumn<CertsTableData, Void>,
                TableCell<CertsTableData, Void>>() {
            @Override
            public TableCell<CertsTableData, Void> call(final TableColumn<CertsTableData,
                    Void> param) {
                // One anonymous cell per visible slot. Cells are reused as the table scrolls, so
                // updateItem must restyle the button completely for each row.
                return new TableCell<CertsTableData, Void>() {
                    // Each cell owns one button, reused for whatever row the cell is showing.
                    private final Button btn = new Button();
                    {
                        // Default look of an action button; updateItem changes it for the disabled
                        // status labels.
                        btn.setPrefHeight(26.0);
                        btn.setPrefWidth(150.0);
                        btn.setStyle("-fx-font-size:12px; -fx-background-color: #404041; " +
                                "-fx-background-radius: 0; -fx-font-family: \"Open Sans " +
                                "Semibold\";");
                        btn.setTextFill(Color.WHITE);
                    }
                    {
                        // The handler reads the row at click time, so it acts on the row the cell
                        // currently shows, not the one it first showed.
                        btn.setOnAction(event -> action(event));
                    }
                    // Picks the action from the row state and the smart-card suffix: download for
                    // ACTIVATED smart-card rows or NEEDS_DOWNLOAD, export for DOWNLOADED or
                    // ACTIVATED PFX rows, activation for ERROR, browser renewal for
                    // NEEDS_RENOVATION; any other state does nothing.
                    private void action(ActionEvent event) {
                        CertsTableData data = (CertsTableData)
                                getTableView().getItems().get(getIndex());
                        if ((data.getCertState() == CertState.ACTIVATED &&
                                data.getCertificate().contains("SmartCard")) ||
                                data.getCertState() == CertState.NEEDS_DOWNLOAD){
                            downloadData(data.getLocator());
                        } else if (data.getCertState() == CertState.DOWNLOADED ||
                                (data.getCertState() == CertState.ACTIVATED &&
                                    !data.getCertificate().contains("SmartCard"))){
                            exportData(data.getLocator());
                        } else if (data.getCertState() == CertState.ERROR){
                            activateData(data.getLocator());
                        } else if (data.getCertState() == CertState.NEEDS_RENOVATION){
                            renovate(data.getLocator());
                        }
                    }
                    // Restyles the button for the row's state before the cell is drawn; disabled
                    // italic labels for states in progress, dark enabled buttons for states with
                    // an action.
                    @Override
                    public void updateItem(Void item, boolean empty) {
                        try{
                            // Reused cells can point past the end of the list; when the list is
                            // shorter the button is left as it was. An index of -1 passes this
                            // test, throws on get, and is caught below.
                            if (param.getTableView().getItems().size() > getIndex()) {
                                CertsTableData data = (CertsTableData)
                                        param.getTableView().getItems().get(getIndex());
                                // NEW is a separate if with no else; NEW matches none of the
                                // branches in the chain below, so its label styling is kept.
                                if (data.getCertState() == CertState.NEW){
                                    btn.setText(ResourceBundleManager.getApplicationBundle().
                                                                    getString(
                                            "processActivation"));
                                    btn.setTextFill(Color.web("#000000"));
                                    btn.setStyle("-fx-background-color: transparent; -fx-font-" +
                                            "family: 'Open Sans Light';-fx-font-style: italic;" +
                                            " -fx-font-size: 14; -fx-text-alignment: left");
                                    btn.setDisable(true);
                                    btn.setAlignment(Pos.CENTER_LEFT);
                                    btn.setPrefWidth(150.0);
                                }
                                // States in progress (DOWNLOADING, PENDING, CSR_MANUAL) show a
                                // disabled transparent label so there is nothing to click.
                                if (data.getCertState() == CertState.DOWNLOADING){
                                    btn.setText(ResourceBundleManager.getApplicationBundle().
                                                                    getString(
                                            "processDownloading"));
                                    btn.setTextFill(Color.web("#000000"));
                                    btn.setStyle("-fx-background-color: transparent; -fx-font-" +
                                            "family: 'Open Sans Light';-fx-font-style: italic;" +
                                            " -fx-font-size: 14; -fx-text-alignment: left");
                                    btn.setDisable(true);
                                    btn.setAlignment(Pos.CENTER_LEFT);
                                    btn.setPrefWidth(150.0);
                                } else if (data.getCertState() == CertState.PENDING) {
                                    btn.setText(ResourceBundleManager.getApplicationBundle().
                                                                    getString(
                                            "pendingEmission"));
                                    btn.setTextFill(Color.web("#000000"));
                                    btn.setStyle("-fx-background-color: transparent; -fx-font-" +
                                            "family: 'Open Sans Light';-fx-font-style: italic;" +
                                            " -fx-font-size: 14; -fx-text-alignment: left");
                                    btn.setDisable(true);
                                    btn.setAlignment(Pos.CENTER_LEFT);
                                    btn.setPrefWidth(150.0);
                                } else if(data.getCertState() == CertState.CSR_MANUAL){
                                    // This label is fixed text, not a bundle lookup, so it is not
                                    // translated.
                                    btn.setText("CSR Creado");
                                    btn.setTextFill(Color.web("#000000"));
                                    btn.setStyle("-fx-background-color: transparent; -fx-font-" +
                                            "family: 'Open Sans Light';-fx-font-style: italic;" +
                                            " -fx-font-size: 14; -fx-text-alignment: left");
                                    btn.setDisable(true);
                                    btn.setAlignment(Pos.CENTER_LEFT);
                                    btn.setPrefWidth(150.0);
                                } else if ((data.getCertState() == CertState.ACTIVATED &&
                                        data.getCertificate().contains("SmartCard")) ||
                                                    data.getCertState()==CertState.NEEDS_DOWNLOAD){
                                    btn.setText(ResourceBundleManager.getApplicationBundle().
                                                                    getString(
                                            "downloadMenuButton"));
                                    btn.setPrefHeight(26.0);
                                    btn.setPrefWidth(150.0);
                                    btn.setStyle("-fx-font-size:12px; -fx-background-color: " +
                                            "#404041; -fx-background-radius: 0; -fx-font-family:" +
                                            " \"Open Sans Semibold\";");
                                    btn.setTextFill(Color.WHITE);
                                    btn.setAlignment(Pos.CENTER);
                                    btn.setDisable(false);
                                } else if (data.getCertState() == CertState.DOWNLOADED ||
                                        (data.getCertState() == CertState.ACTIVATED &&
                                                !data.getCertificate().contains("SmartCard"))){
                                    btn.setText(ResourceBundleManager.getApplicationBundle().
                                                                    getString(
                                            "exportMenuButton"));
                                    btn.setPrefHeight(26.0);
                                    btn.setPrefWidth(150.0);
                                    btn.setStyle("-fx-font-size:12px; -fx-background-color: #404" +
                                            "041; -fx-background-radius: 0; -fx-font-family: " +
                                            "\"Open Sans Semibold\";");
                                    btn.setTextFill(Color.WHITE);
                                    btn.setAlignment(Pos.CENTER);
                                    btn.setDisable(false);
                                } else if (data.getCertState() == CertState.ERROR){
                                    btn.setText(ResourceBundleManager.getApplicationBundle().
                                                                    getString(
                                            "errorButton"));
                                    btn.setPrefHeight(26.0);
                                    btn.setPrefWidth(150.0);
                                    btn.setStyle("-fx-font-size:12px; -fx-background-color: #404" +
                                            "041; -fx-background-radius: 0; -fx-font-family: " +
                                            "\"Open Sans Semibold\";");
                                    btn.setTextFill(Color.WHITE);
                                    btn.setAlignment(Pos.CENTER);
                                    btn.setDisable(false);
                                } else if (data.getCertState() == CertState.NEEDS_RENOVATION){
                                    btn.setText(ResourceBundleManager.getApplicationBundle().
                                                                    getString(
                                            "renovate"));
                                    btn.setPrefHeight(26.0);
                                    btn.setPrefWidth(150.0);
                                    btn.setStyle("-fx-font-size:12px; -fx-background-color: #404" +
                                            "041; -fx-background-radius: 0; -fx-font-family: " +
                                            "\"Open Sans Semibold\";");
                                    btn.setTextFill(Color.WHITE);
                                    btn.setAlignment(Pos.CENTER);
                                    btn.setDisable(false);
                                }
                            }
                        } catch (Exception e){
                            //La celda se pinta igualmente aunque falle la actualizacion del boton
                        }
                        // super.updateItem must run on every path so the cell's empty and item
                        // state stays in sync; the catch above guarantees it is reached even when
                        // restyling fails.
                        super.updateItem(item, empty);
                        // Empty filler rows show no button at all.
                        if (empty) {
                            setGraphic(null);
                        } else {
                            setGraphic(btn);
                        }
                    }
                };
            }
        };
        // The action column is appended after the FXML-declared columns, so it always appears
        // last.
        buttonColumn.setCellFactory(cellFactory);
        certsTable.getColumns().add(buttonColumn);
    }

    /**
     * DataFX flow action that downloads whatever request is currently active in the shared store.
     */
    @ActionMethod("downloadData")
    //Accion del flujo DataFX: descarga la solicitud activa
    public void
    downloadData() {
        // Reads the store from the context rather than the field, so this works even before
        // fillData has run.
        AvailableCertificatesData certificatesData = (AvailableCertificatesData)
                context.getRegisteredObject("AVAILABLE_CERT_DATA");
        CertRequestData certRequestData = certificatesData.getActiveCertRequest();
        downloadData(certRequestData.getCertAuthData().getLocator());
    }
    //Inicia la descarga de los certificados seleccionados
    private void downloadData(String locator) {
        try {
            CertRequestData certRequestData = certificatesData.
                    getCertRequestDataByLocator(locator);
            // An unknown locator raises a download exception, which the catch below logs and wraps
            // in another one.
            if (certRequestData == null) {
                throw new CertCreatorDownloadException();
            }
            context.register("CERT_DATA_TO_PROCESS", certRequestData);
            if (certRequestData.getRequestType() == CertRequestDataTypeEnum.PFX) {
                // The stored SECRET_PIN is used only while "DOWNLOAD_FLOW" is "IMPORT";
                // String.valueOf turns a missing entry into "null", so the comparison cannot
                // throw.
                String pin = "IMPORT".equalsIgnoreCase(String.valueOf(context.getRegisteredObject(
                        "DOWNLOAD_FLOW"))) ? (String) context.getRegisteredObject("SECRET_PIN") : null;
                if (pin == null) {
                    // Otherwise the user is asked for the PFX PIN, and Cancel or an empty entry
                    // leaves the pin null.
                    DialogReturn dialogReturn = MessageDialogFactoryImpl.getMessageDialogFactory().
                            generatePasswordDialog(ResourceBundleManager.getApplicationBundle().
                                    getString("insertPfxPin"), "",ResourceBundleManager.
                                    getApplicationBundle().getString(
                                    "downloadMenuButton"),ResourceBundleManager.
                                    getApplicationBundle().getString("cancelButton"));
                    if (dialogReturn.getSelectedOption() == ButtonType.OK &&
                                                        dialogReturn.getValue() != null &&
                                    !dialogReturn.getValue().equalsIgnoreCase("")) {
                        pin = dialogReturn.getValue();
                    }
                }
                // Without a PIN nothing happens: the state is not changed and no thread starts.
                if (pin != null && !pin.equalsIgnoreCase("")) {
                    // Sets the DOWNLOADING state and remembers the previous one before the thread
                    // starts, so the row shows progress at once.
                    processDownloadInCourse(certRequestData);
                    String finalPin = pin;
                    initAsyncDownload(certRequestData, () -> {
                        // AR certificates download the signing certificate into the PFX with the
                        // serial number and locator; other PFX certificates download by CSR, and
                        // any Throwable there is rethrown as a download exception so the thread's
                        // handler reports it.
                        if (certRequestData.isArCert()) {
                            change = issuedCertDownloader.downloadSignCert(certRequestData.
                                            getPfx(), finalPin.toCharArray(),
                                    certRequestData.getSerialNumber(), locator, true).isChange();
                        } else {
                            try {
                                change = issuedCertDownloader.
                                    downloadEmittedCert(certRequestData.getPfx(),
                                    certRequestData.getCsr(),finalPin);
                            } catch (Throwable e1) {
                                log.catching(e1);
                                throw new CertCreatorDownloadException(e1.getMessage());
                            }
                        }
                        // The result is handled on the FX thread because it updates the table,
                        // shows dialogs and navigates.
                        Platform.runLater(() -> {
                            processDownloadResult(certificatesData, certRequestData);
                        });
                    });
                }
            } else {
                // Smart-card requests need no PIN here; the token type name selects the PKCS#11
                // manager, and the returned alias is stored on the request.
                processDownloadInCourse(certRequestData);
                initAsyncDownload(certRequestData, () -> {
                    DownloadCertificateResult result;
                    if (!certRequestData.isArCert()) {
                        result = issuedCertDownloader.downloadEmittedCertPKSC11(ManagerType.
                                valueOf(certRequestData.getSmartCardType()),
                                certRequestData.getCsr(), true);
                    } else {
                        result = issuedCertDownloader.downloadSignCert(ManagerType.
                                valueOf(certRequestData.getSmartCardType()),
                                certRequestData.getSerialNumber(),
                                certRequestData.getCertAuthData().getLocator(),true);
                    }
                    // The change flag is read later by processDownloadResult on the FX thread to
                    // decide which message to show.
                    change = result.isChange();
                    certRequestData.setAlias(result.getAlias());
                    Platform.runLater(() -> {
                        processDownloadResult(certificatesData, certRequestData);
                    });
                });
            }
        } catch (Exception e) {
            Log4jFacade.logException(ActivatedCertsModuleController.class,
                                                                "Exception occurred", e);
            throw new CertCreatorDownloadException(e);
        }
    }
    //Inicia el hilo de descarga de los certificados
    private void initAsyncDownload(CertRequestData certRequestData, Runnable function) {
        // Named by locator, so two downloads of the same locator share a name in the thread list.
        final String threadName = "downloadPFXCert" + certRequestData.getCertAuthData().
                                                                        getLocator();
        Thread downloadThread = new Thread(() -> {
            try {
                function.run();
            } catch (NullPointerException e) {
                Log4jFacade.logException(ActivatedCertsModuleController.class,
                                                                "Exception occurred", e);
                Platform.runLater(() -> {
                    processDownloadResultError(certRequestData, "ERR_DOWNLOAD_REQUEST");
                });
                // Rethrown after reporting, so the thread ends with the exception uncaught.
                throw e;
            } catch (Exception e) {
                Log4jFacade.logException(ActivatedCertsModuleController.class,
                                                                "Exception occurred", e);
                Platform.runLater(() -> {
                    processDownloadResultError(certRequestData, e.getMessage());
                });
                throw e;
            } finally {
                //Elimina el hilo del registro cuando termina la ejecucion.
                List<String> threads = (List<String>) context.getRegisteredObject(
                        "APP_THREADS");
                // Removes one matching entry from the shared list that was filled before start.
                threads.remove(threadName);
                if (threads.isEmpty()) {
                    System.exit(0);
                }
            }
        });
        downloadThread.setDaemon(true);
        downloadThread.setName(threadName);
        ((List<String>) context.getRegisteredObject("APP_THREADS")).
                add(threadName);
        downloadThread.start();
    }
    //Establece el estado de descarga iniciada del certificado
    CertState previewState;
    /**
     * Runs on the FX thread before the worker starts: records the previous state, sets
     * DOWNLOADING, shows a popup and redraws the view.
     */
    private void processDownloadInCourse(CertRequestData certRequestData) {
        previewState = certRequestData.getCertState();
        certRequestData.setCertState(CertState.DOWNLOADING);
        // A request that was already DOWNLOADED gets a "checking update" message; any other state
        // gets the normal "downloading" message, with the locator appended in both cases.
        String popupMsg = previewState == CertState.DOWNLOADED ?
                ResourceBundleManager.getExceptionsBundle().getString("checkingUpdate") +
                        certRequestData.getCertAuthData().getLocator() :
                ResourceBundleManager.getApplicationBundle().
                        getString("processDownload") +
                        certRequestData.getCertAuthData().getLocator();
        PopupNotificationFactory.getPopupNotificationFactory().
                generateInformationPopupNotification(ResourceBundleManager.
                                getApplicationBundle().getString("appFullName"),
                                popupMsg, (Stage) context.getRegisteredObject(
                        "PRIMARY_STAGE"));
        // Reloading the same view redraws the row with its DOWNLOADING label.
        navigateToView(ActivatedCertsModuleController.class,
                                ActivatedCertsModuleController.class);
    }
    //Establece el estado de descarga con error del certificado
    //Mensaje de alerta de error en la descarga del certificado.
    private void processDownloadResultError(CertRequestData certRequestData, String msgKey) {
        String headerMessageKey = "downloadError";
        if (context.getRegisteredObject("DOWNLOAD_FLOW") != null &&
                context.getRegisteredObject("DOWNLOAD_FLOW").toString().
                equalsIgnoreCase("IMPORT")) {
            AvailableCertificatesData certificatesData = (AvailableCertificatesData)
                    context.getRegisteredObject("AVAILABLE_CERT_DATA");
            certificatesData.removeCertificate(certRequestData);
            headerMessageKey = "importError";
            File anfcmRepository = new File(CompilationDataUtil.getAppDataUserDir(),
                                            "ANFCM repository");
            File certRepository = new File(anfcmRepository,
                    certRequestData.getCertAuthData().getLocator());
            FileUtils.deleteFile(certRepository);
            addButton.setDisable(false);
            // "DOWNLOAD_FLOW" is reset to an empty string, so later downloads prompt for the PIN
            // again instead of reusing SECRET_PIN.
            context.register("DOWNLOAD_FLOW", "");
        } else {
            certRequestData.setCertState(CertState.ACTIVATED);
        }
        // msgKey is looked up in the error bundle; for example the NullPointerException path
        // passes "ERR_DOWNLOAD_REQUEST".
        MessageDialogFactoryImpl.getMessageDialogFactory().
                generateAlertMessage(ResourceBundleManager.getErrorMessage(msgKey) + "\n" +
                        ResourceBundleManager.getApplicationBundle().
                                getString("locator") + " " +
                                certRequestData.getCertAuthData().getLocator(), headerMessageKey,
                                        Alert.AlertType.ERROR);
        navigateToView(ActivatedCertsModuleController.class,
                                        ActivatedCertsModuleController.class);
    }
    //Indica si el certificado ha cambiado tras la descarga
    private boolean change = false;
    //Establece el estado de descarga completa del certificado
    //Mensaje de confirmacion de la emision del certificado y descarga e instalacion de nuevo
    //softToken para certificados PKCS11
    @SuppressWarnings("unchecked")
    private void processDownloadResult(AvailableCertificatesData certificatesData,
                                       CertRequestData certRequestData) {
        certRequestData.setCertState(CertState.DOWNLOADED);
        certificatesData.saveChange();
        Map<String, String> anfMiddlewareLinkDataSet ;
        // A successful download that came from an import re-enables the import button and clears
        // the import flag.
        if (context.getRegisteredObject("DOWNLOAD_FLOW") != null &&
                context.getRegisteredObject("DOWNLOAD_FLOW").toString().
                                                            equalsIgnoreCase("IMPORT")){
            addButton.setDisable(false);
            context.register("DOWNLOAD_FLOW", "");
        }
        // No change and a previous state other than ACTIVATED (for example refreshing a DOWNLOADED
        // certificate) means there was nothing new, so the user gets a "not updated" popup.
        if (!change && !previewState.equals(CertState.ACTIVATED)){
            PopupNotificationFactory.getPopupNotificationFactory().
                    generateSuccessPopupNotification(ResourceBundleManager.getApplicationBundle().
                            getString("appFullName"), ResourceBundleManager.
                            getExceptionsBundle().
                            getString("hasNotBeenUpdated") +certRequestData.getCertAuthData().
                            getLocator(), (Stage) context.getRegisteredObject(
                                    "PRIMARY_STAGE"));
        } else if (certRequestData.getRequestType().equals(CertRequestDataTypeEnum.PKCS11)) {
            String pattern = ResourceBundleManager.getExceptionsBundle().
                                                                    getString("processComplete");
            String message = MessageFormat.format(pattern, certRequestData.getRequestType()== CertRequestDataTypeEnum.PKCS11 ? "QSCD" : "PFX");
            String downloadString = ResourceBundleManager.getApplicationBundle().
                                                    getString("anfMiddleware");
            anfMiddlewareLinkDataSet = new HashMap<>();
            anfMiddlewareLinkDataSet.put("linkText", downloadString);
            anfMiddlewareLinkDataSet.put("link",
                    ResourceBundleManager.getApplicationBundle().
                                                        getString("anfMiddlewareLink"));
            MessageDialogFactoryImpl.getMessageDialogFactory().
                    generateAlertSuccessMessageWithLinks(StringUtils.formatToUTF8Characters(message),
                            ResourceBundleManager.getExceptionsBundle().
                                                                getString("downloadSuccess"), anfMiddlewareLinkDataSet);
        } else {
            // Remaining case: a PFX download that changed the file, or a first download from
            // ACTIVATED, gets a plain "downloaded" popup.
            PopupNotificationFactory.getPopupNotificationFactory().
                    generateSuccessPopupNotification(ResourceBundleManager.getApplicationBundle().
                            getString("appFullName"), ResourceBundleManager.getExceptionsBundle().
                            getString("hasBeenDownloaded") +certRequestData.getCertAuthData().
                            getLocator(), (Stage) context.getRegisteredObject(
                                    "PRIMARY_STAGE"));
        }
        // Refreshes the rows, then reloads the view so the DOWNLOADED button state is shown.
        this.fillData();
        navigateToView(ActivatedCertsModuleController.class, ActivatedCertsModuleController.class);
    }
    //Llama a la clase ExportModuleController para iniciar la exportacion del certificado
    @SuppressWarnings("unchecked")
    private void exportData(String locator) {
        try {
            CertRequestData certRequestData = certificatesData.
                    getCertRequestDataByLocator(locator);
            if (certRequestData == null) {
                throw new CertCreatorExportException();
            }
            context.register("CERT_DATA_TO_PROCESS", certRequestData);
            navigateToView(ActivatedCertsModuleController.class, ExportModuleController.class);
        } catch (Exception e) {
            Log4jFacade.logException(ActivatedCertsModuleController.class,
                                                "Exception occurred", e);
            throw new CertCreatorExportException();
        }
    }
    //Llama a la clase ActivationModuleDataController para iniciar la activacion del certificado
    @SuppressWarnings("unchecked")
    private void activateData(String locator) {
        try {
            CertRequestData certRequestData = certificatesData.getCertRequestDataByLocator(
                    locator);
            if (certRequestData == null) {
                throw new CertCreatorActivationException();
            }
            String email;
            String sms;
            DialogReturn dialogReturn;
            // The service decides per locator whether an SMS code is needed besides the email
            // code; that chooses between the two-field and the one-field dialog.
            boolean doublePassword = smsRequiredService.isSMSPasswordRequired(locator);
            if (doublePassword) {
                dialogReturn =
                        MessageDialogFactoryImpl.getMessageDialogFactory().generateDoublePasswordDialog(
                        ResourceBundleManager.getApplicationBundle().getString("insertAuthData"),
                        ResourceBundleManager.getApplicationBundle().
                                getString("insertAuthDataDesc") + " " +
                                certRequestData.getCertAuthData().getLocator() + ".",
                                ResourceBundleManager.getApplicationBundle().
                                        getString("insertEmailKey"),
                                        ResourceBundleManager.getApplicationBundle().
                                                getString("insertSMSKey"),
                                                ResourceBundleManager.getApplicationBundle().
                                                        getString("activateButton"),
                                                        ResourceBundleManager.
                                                        getApplicationBundle().
                                                        getString("cancelButton"), false);
                // In the two-code path the codes are written to the auth data before the OK check,
                // so a cancelled dialog still leaves its values on the stored request.
                email = dialogReturn.getValue();
                sms = dialogReturn.getValue2();
                certRequestData.getCertAuthData().setEmailCode(email);
                certRequestData.getCertAuthData().setSmsCode(sms);
            } else {
                dialogReturn = MessageDialogFactoryImpl.getMessageDialogFactory().
                        generatePasswordDialog(ResourceBundleManager.getApplicationBundle().
                                        getString("insertAuthData"), ResourceBundleManager.
                                getApplicationBundle().getString("insertEmailAuthDataDesc") + " " +
                                certRequestData.getCertAuthData().getLocator() + ".",
                                        ResourceBundleManager.getApplicationBundle().
                                                getString("activateButton"),
                                        ResourceBundleManager.getApplicationBundle().
                                                getString("cancelButton"));
                email = dialogReturn.getValue();
                // The single-code path sets an empty SMS code so the non-null check below passes.
                sms = "";
            }
            // Goes on only with OK, a non-empty email code and a non-null SMS code; an empty SMS
            // code is accepted here.
            if (dialogReturn.getSelectedOption() == ButtonType.OK &&
                    email != null && !email.equalsIgnoreCase("") &&
                    sms != null) {
                certRequestData.getCertAuthData().setEmailCode(email);
                certRequestData.getCertAuthData().setSmsCode(sms);
                // The active request becomes a newly built object, not the stored one, so the
                // activation view works on fresh data built from the codes.
                CertRequestData request = requestDownloader.buildRequest(
                        certRequestData.getCertAuthData());
                certificatesData.setActiveCertRequest(request);
                navigateToView(ActivatedCertsModuleController.class,
                                                ActivationModuleDataController.class);
            }
        } catch (Exception e) {
            Log4jFacade.logException(ActivatedCertsModuleController.class,
                                                "Exception occurred", e);
            // The exception message is used as the error bundle key for the alert text.
            MessageDialogFactoryImpl.getMessageDialogFactory().generateAlertMessage(
                    ResourceBundleManager.getErrorMessage(e.getMessage()),
                    "activationError", Alert.AlertType.ERROR);
        }
    }
    //Procedimiento para llamada al navegador por defecto para la renovacion del certificado
    private void renovate(String locator){
        if(DownloaderUtils.renovationRequired(locator)){
            String link = DownloaderUtils.getRenovationLink(locator);
            if(!link.isEmpty()){
                if (Desktop.isDesktopSupported() &&
                                                    Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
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
