package anf.jfxclient.controllers.modules;

import anf.jfxclient.api.ActivatorPFX;
import anf.jfxclient.api.ActivatorPKCS11;
import anf.jfxclient.api.ActivatorUtils;
import anf.jfxclient.api.CertExporter;
import anf.jfxclient.api.TokenDetector;
import anf.jfxclient.controllers.shared.LoginPanelController;
import anf.jfxclient.controllers.shared.NavigationMenuController;
import anf.jfxclient.controllers.viewController.ViewControllerImpl;
import anf.jfxclient.dao.FileStoreService;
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

import io.datafx.controller.ViewController;
import io.datafx.controller.flow.action.ActionMethod;
import io.datafx.controller.flow.action.ActionTrigger;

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
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import javax.annotation.PostConstruct;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Controller for the activation module data.<br>
 *
 * This view is used to show the data of an certificate in "pending activation"
 * <br>
 *
 * This view is designed with DataFX to use the _viewFlowContext_
 * property.<br>
 *
 * The fxml file is <b>view_activation_module_data.fxml</b>
 *
 * @see AvailableCertificatesData
 * @see ManagerType
 * @see CertRequestData
 */
@ViewController(value = "/anf/jfxclient/views/modules/view_activation_module_data.fxml")
public class ActivationModuleDataController extends ViewControllerImpl {
    private static final Logger log = LogManager.getLogger(ActivationModuleDataController.class);
    /** Buttons pane */
    @FXML
    private AnchorPane activeButtons;

    @FXML
    @ActionTrigger("backButton")
    private JFXButton backButton;

    /**
     * Cancel shares the back action, so both leave without activating.
     */
    @FXML
    @ActionTrigger("backButton")
    private JFXButton cancelButton;

    @FXML
    @ActionTrigger("nextButton")
    private JFXButton nextButton;

    @FXML
    @ActionTrigger("downloadCsrLink")
    private Hyperlink downloadCsrLink;

    @FXML
    private Hyperlink supportLink;
    /** Panel for categories scrollList */
    @FXML
    private ScrollPane categoryListScrollPanel;

    /** Text for pending emission zone */
    @FXML
    private HBox pendingEmissionHelpText;

    /** Zone title for smart card activation */
    @FXML
    private HBox smartCardSection;

    // Boton de accion para activar el certificado con tarjeta
    @FXML
    @ActionTrigger("smartCardLink")
    private Hyperlink smartCardLink;

    /**
     * Loads the fxml graphical information and the appropriate styles that
     * corresponds to this view and creates the objects which represent this
     * graphical view.
     */
    @PostConstruct
    public void init() {
        // Add tooltip to support link
        supportLink.setTooltip(new Tooltip("soporte@helpdesk.example"));
        HelpModuleController.mailToSupport(supportLink);

        try {
            // A failure here is only logged, so the view still opens and the token detector still
            // starts.
            fillDynamicData();
        } catch (Exception e) {
            Log4jFacade.logException(ActivationModuleDataController.class, "Error filling certificate data.", e);
        }
        TokenDetector.initTokenDetector();
    }

    /**
     * Renders the active certs view. And notify that no request is going to be
     * activated.
     */
    @ActionMethod("backButton")
    public void backButton() {
        navigateToView(ActivatedCertsModuleController.class, ActivatedCertsModuleController.class);

        // Sent after navigating so the menu no longer shows any request as active.
        executeHandleAction(NavigationMenuController.class, "notifyNoneActiveCertRequest");
    }

    /** Starts the activation of the active request, by smart card or by PFX */
    @ActionMethod("nextButton")
    public void nextButton() {
        // The request decides the mechanism: smart card requests go through device selection, all
        // others through the PIN dialog.
        if (certRequestData.smartCardRequired()) {
            smartCardLink();
        } else {
            activateCertPFX();
        }
    }

    /**
     * Downloads the CSR file for the selected certificate request.
     */
    @SuppressWarnings("resource")
    @ActionMethod("downloadCsrLink")
    public void downloadCsrLink() {
        AvailableCertificatesData certificatesData;
        CertRequestData certRequestData;

        // Obtain required data from CertAvailable data
        certificatesData = (AvailableCertificatesData) context.getRegisteredObject("AVAILABLE_CERT_DATA");
        certRequestData = certificatesData.getActiveCertRequest();

        // Set the folder to open into
        File anfcmRepository = new File(CompilationDataUtil.getAppDataUserDir(), "ANFCM repository");
        File certRepository = new File(anfcmRepository, certRequestData.getCertAuthData().getLocator());
        // Set the CSR file to download
        File csrFile = new File(certRepository, certRequestData.getCertAuthData().getLocator() + ".csr");
        // If the CSR is not under the user application data folder, the same layout is tried
        // relative to the working directory.
        if (!csrFile.exists()) {
            anfcmRepository = new File("ANFCM repository");
            certRepository = new File(anfcmRepository, certRequestData.getCertAuthData().getLocator());
            csrFile = new File(certRepository, certRequestData.getCertAuthData().getLocator() + ".csr");

        }

        // Call fileChooserFactory to select the location of the downloaded
        // file.
        File file = FileChooserFactoryImpl.getFileChooserFactory()
                .generateSaveAsFileChooser(certRequestData.getCertAuthData().getLocator(), "csr", context);

        if (csrFile.exists()) {
            if (file != null) {
                InputStream is = null;
                OutputStream os = null;
                try {
                    is = new FileInputStream(csrFile);
                    os = new FileOutputStream(file);
                    byte[] buffer = new byte[1024];
                    int length;
                    // Copy the bits from instream to outstream
                    while ((length = is.read(buffer)) > 0) {
                        os.write(buffer, 0, length);
                    }
                } catch (IOException e1) {
                    Log4jFacade.logException(FileStoreService.class, "Exception occurred", e1);
                } finally {
                    try {
                        if (is != null) {
                            is.close();
                        }
                        if (os != null) {
                            os.close();
                        }
                    } catch (IOException e) {
                        Log4jFacade.logException(FileStoreService.class, "Exception occurred", e);
                    }
                }

            }
        } else {
            // With no CSR in either place the file is exported through CertExporter, which
            // receives the chosen file even when the chooser was cancelled and returned null.
            try {
                CertExporter cerExporter = new CertExporter(file);
                file = cerExporter.exportCertToCSR(certRequestData.getCertAuthData().getLocator());
            } catch (Exception e) {
                Log4jFacade.logException(ActivationModuleDataController.class, e.getMessage(), e);
            }
        }
        // A cancelled chooser leaves file null and skips both the Explorer call and the error
        // dialog.
        if (file != null) {
            if (file.exists()) {
                String ps = "explorer.exe /select,";
                try {
                    // Opens Windows Explorer with the saved file selected; this command exists
                    // only on Windows.
                    Runtime.getRuntime().exec(ps + file.getAbsolutePath());
                } catch (IOException e) {
                    Log4jFacade.logException(FileStoreService.class, "Exception occurred", e);
                }
            } else {
                MessageDialogFactoryImpl.getMessageDialogFactory().generateAlertMessage(
                        ResourceBundleManager.getExceptionsBundle().getString("ERR_CSR_NOT_FOUND"),
                        ResourceBundleManager.getExceptionsBundle().getString("downloadError"),
                        Alert.AlertType.ERROR);
            }
        }

    }

    /** Service which manages the activation processes */
    private ActivatorUtils activationUtils = new ActivatorUtils();

    /** Activator for PKCS11 certificates */
    private ActivatorPKCS11 activatorPKCS11 = new ActivatorPKCS11();

    /** Activator for PFX certificates */
    private ActivatorPFX activatorPFX = new ActivatorPFX();

    /**
     * One thread per controller instance, so repeated smart card clicks queue and run strictly one
     * after another.
     */
    ExecutorService async = Executors.newSingleThreadExecutor();

    /**
     * VBox which contains all categories of the selected certificate and it is
     * the base for adding the childrens to build the views.
     */
    @FXML
    private VBox categoriesList;

    /**
     * This object contain all data of a certificate request
     */
    private CertRequestData certRequestData;

    /**
     * Generates a list of connected SmartCards and allows the user to select
     * one. Then, starts the activation process using the selected SmartCard.
     */
    @ActionMethod("smartCardLink")
    public void smartCardLink() {

        // Card detection runs on the worker thread so the FX thread is not blocked; every dialog
        // and the activation itself are posted back with Platform.runLater because JavaFX controls
        // may only be touched on the FX thread.
        async.execute(() -> {
            // Get the currently connected smartcards.
            List<CertCreatorSmartCardData> smartCardsList = activationUtils.getSmartCardTypes();

            if (smartCardsList.isEmpty()) {
                // If there are no SmartCards connected, alert user.
                Platform.runLater(() -> {
                    // Call Message Dialog Factory
                    MessageDialogFactoryImpl.getMessageDialogFactory()
                            .generateAlertMessage(ResourceBundleManager.getApplicationBundle().getString("errorSTDevice"),
                                    ResourceBundleManager.getExceptionsBundle().getString("activationError"),
                                    Alert.AlertType.ERROR);
                });
            } else {
                // Let the user choose one of the connected smart cards.
                Platform.runLater(() -> {
                    CertCreatorSmartCardData selectedDevice = MessageDialogFactoryImpl.getMessageDialogFactory()
                            .generateChoiceDialog(ResourceBundleManager.getApplicationBundle().getString("STcardSelect"),
                                    ResourceBundleManager.getApplicationBundle().getString("activateButton"),
                                    ResourceBundleManager.getApplicationBundle().getString("cancelButton"),
                                    smartCardsList);

                    // If the user confirms the data input, proceed to activate the certificate.
                    if (selectedDevice != null) {
                        // Store necessary information from the selected smart
                        // card
                        certRequestData.setSmartCardType(selectedDevice.getType());
                        // Type and serial number must be stored before activateCert, because the
                        // PKCS11 activator reads them from the request.
                        certRequestData.setSerialNumber(selectedDevice.getSerialNumber());
                        Log4jFacade.log(ActivationModuleDataController.class,
                                "\nACTIVANDO CERTIFICADO POR SMARTCARD\n" + certRequestData.toString(), LogType.DEBUG);
                        // Start the activation process with PKCS11.
                        activateCert(CertRequestDataTypeEnum.PKCS11);
                    }
                });
            }
        });
    }

    /**
     * Starts the activation process with PFX on case we chose the PFX option.
     */
    private void activateCertPFX() {
        File anfcmRepository = new File(CompilationDataUtil.getAppDataUserDir(), "ANFCM repository");
        File certRepository = new File(anfcmRepository, certRequestData.getCertAuthData().getLocator());
        File pfxFile = new File(certRepository, certRequestData.getCertAuthData().getLocator() + ".pfx");
        // Creates the locator folder so the activator can write the PFX there; the result of
        // mkdirs is not checked.
        pfxFile.getParentFile().mkdirs();
        certRequestData.setPfx(pfxFile);
        activateCert(CertRequestDataTypeEnum.PFX);
    }

    /**
     * Starts the activation process with a specific certificate with a certain
     * mechanism.
     *
     * @param activationType
     *            the type of token where the certificate will be stored.
     */
    private void activateCert(CertRequestDataTypeEnum activationType) {
        try {
            // Get the directory where the CSR is saved.
            File anfcmRepository = new File(CompilationDataUtil.getAppDataUserDir(), "ANFCM repository");
            File certRepository = new File(anfcmRepository, certRequestData.getCertAuthData().getLocator());
            File csrFile = new File(certRepository, certRequestData.getCertAuthData().getLocator() + ".csr");
            // Same folder creation for the CSR, e.g. locator "L1" gives <appData>/ANFCM
            // repository/L1/L1.csr.
            csrFile.getParentFile().mkdirs();
            certRequestData.setCsr(csrFile);
            certRequestData.setRequestType(activationType);
            System.out.println("Activando certificado");
            Log4jFacade.log(ActivationModuleDataController.class,
                    "Activando certificado " + certRequestData.getCertAuthData().getLocator(), LogType.DEBUG);

            // A request already in ERROR keeps that state here, so processActivationInCourse can
            // tell a retry from a first attempt.
            if (certRequestData.getCertState() != CertState.ERROR) {
                certRequestData.setCertState(CertState.NEW);
            }
            // Start the activator, depending on the activationType
            // received as a parameter.
            certRequestData.setRequestType(activationType);
            if (activationType == CertRequestDataTypeEnum.PFX) {
                activatePFXCert(certRequestData);
            } else {
                activatePKCS11Cert(certRequestData);
            }

        } catch (Exception e) {
            Log4jFacade.logException(ActivationModuleDataController.class, "Exception occurred", e);
            MessageDialogFactoryImpl.getMessageDialogFactory().generateAlertMessage(e.getMessage(), "activationError",
                    Alert.AlertType.ERROR);
            // The dialog is shown first, then the exception is rethrown so the action that started
            // the activation also fails.
            throw e;
        }

    }

    /**
     * Starts the PKCS11 activator service.
     *
     * @param certRequestData
     *            contains all required data of certificate request to activate.
     */
    private void activatePKCS11Cert(CertRequestData certRequestData) {

        Log4jFacade.log(ActivationModuleDataController.class, "Verificando tarjeta en uso", LogType.DEBUG);
        // Check in the application context whether a smart card
        // activation is already running.
        boolean smartCard = (boolean) context.getRegisteredObject("SMARTCARD_ACTIVATION");
        if (smartCard) {
            Log4jFacade.log(ActivationModuleDataController.class, "ERROR Tarjeta en uso", LogType.ERROR);
            // error
            MessageDialogFactoryImpl.getMessageDialogFactory().generateAlertMessage(
                    ResourceBundleManager.getExceptionsBundle().getString("ERR_CARD_IN_USE")
                            + certRequestData.getCertAuthData().getLocator(),
                    "activationError", Alert.AlertType.ERROR);
            // The user is returned to the list and nothing is marked in course; the running
            // activation keeps the flag.
            navigateToView(ActivatedCertsModuleController.class, ActivatedCertsModuleController.class);
            return;
        }
        // Set before the worker starts and cleared only in processActivationResult on success or
        // in processActivationResultError, so a second smart card activation is refused until the
        // first one ends.
        context.register("SMARTCARD_ACTIVATION", true);

        // Update the certificate $certRequestData in the certificates
        // table as in course
        processActivationInCourse(certRequestData);

        // The locator makes the entry distinct per request, e.g. locator "L1" gives
        // "activatePKCS11CertL1". List.remove drops only the first match, so two runs for the same
        // locator leave one entry until both finish.
        String threadName = "activatePKCS11Cert" + certRequestData.getCertAuthData().getLocator();
        // Create activation thread.
        Thread activationThread = new Thread(() -> {
            try {

                CertActivationResult activationResult;
                if (certRequestData.isArCert()) {
                    File repository = new File(CompilationDataUtil.getAppDataUserDir(), "ANFCM repository");
                    File localFile = new File(repository, certRequestData.getCertAuthData().getLocator());
                    File sigFile = new File(localFile, certRequestData.getCertAuthData().getLocator() + ".sig");
                    // Same concatenation, SMS code then email code. The .sig file sits in the
                    // locator folder, e.g. locator "L1" gives <appData>/ANFCM
                    // repository/L1/L1.sig. ManagerType.valueOf throws IllegalArgumentException
                    // for a stored type that is not a constant name, which lands in the generic
                    // catch and reports ERR_SSL_GENERATION.
                    activationResult = activatorPKCS11.activatePKCS11SignCert(
                            certRequestData.getCertAuthData().getSmsCode()
                                    + certRequestData.getCertAuthData().getEmailCode(),
                            sigFile, ManagerType.valueOf(certRequestData.getSmartCardType()),
                            certRequestData.getSerialNumber());
                } else {
                    // Generate the keys and start the activation process
                    activationResult = activatorPKCS11.activatePKCS11Cert(certRequestData.getCertAuthData().getLocator(),
                            certRequestData.getCertAuthData().getSmsCode()
                                    + certRequestData.getCertAuthData().getEmailCode(),
                            certRequestData.getCsr(), ManagerType.valueOf(certRequestData.getSmartCardType()),
                            certRequestData.getSerialNumber());
                }

                // Process result on UI thread.
                Platform.runLater(() -> processActivationResult(certRequestData, activationResult, ""));

            } catch (NullPointerException e) {
                // Both catch blocks mark the request as failed on the FX thread and rethrow, so
                // the thread ends with the exception after the finally block has run.
                Log4jFacade.logException(ActivationModuleDataController.class,
                        "Exception occurred during activation of " + certRequestData.getCertAuthData().getLocator(), e);
                Platform.runLater(() -> {
                    processActivationResultError(certRequestData, "ERR_SSL_GENERATION");
                });

                throw e;
            } catch (Exception e) {
                Log4jFacade.logException(ActivationModuleDataController.class,
                        "Exception occurred during activation of " + certRequestData.getCertAuthData().getLocator(), e);
                System.out.println(e.getMessage());
                Platform.runLater(() -> {

                    processActivationResultError(certRequestData, "ERR_SSL_GENERATION");

                });
                throw e;
            } finally {
                // Remove the activation thread from active thread list in
                // the context and close the app if no thread is left.
                List<String> threads = (List<String>) context.getRegisteredObject("APP_THREADS");
                threads.remove(threadName);
                if (threads.isEmpty()) {
                    // This block runs on every exit path of the activation thread, including after
                    // a rethrown exception. Once the last registered name has been removed, the
                    // whole application exits with status 0, so any work that must outlive this
                    // thread has to keep its own name in APP_THREADS.
                    System.exit(0);
                }
            }
        });
        activationThread.setDaemon(true);
        activationThread.setName(threadName);
        // Add activation thread name to the running threads list.
        ((List<String>) context.getRegisteredObject("APP_THREADS")).add(threadName);
        activationThread.start();

        AvailableCertificatesData certificatesData = (AvailableCertificatesData) context
                .getRegisteredObject("AVAILABLE_CERT_DATA");
        // The worker captured the certRequestData parameter, so clearing the active request in the
        // shared data does not affect the running activation.
        certificatesData.setActiveCertRequest(null);
    }

    /**
     * Actives a PFX generation certificate.
     *
     * @param certRequestData
     *            contains all required data of certificate request to activate.
     */
    private void activatePFXCert(CertRequestData certRequestData) {
        DialogReturn dialogReturn;
        String pin;
        String pin2;

        // generate generateDoublePasswordDialog
        dialogReturn = MessageDialogFactoryImpl.getMessageDialogFactory().generateDoublePasswordDialog(
                ResourceBundleManager.getApplicationBundle().getString("pfxPin"),
                ResourceBundleManager.getApplicationBundle().getString("helpPIN"),
                ResourceBundleManager.getApplicationBundle().getString("pin"),
                ResourceBundleManager.getApplicationBundle().getString("writePIN"),
                ResourceBundleManager.getApplicationBundle().getString("activateButton"),
                ResourceBundleManager.getApplicationBundle().getString("cancelButton"), true);
        pin = dialogReturn.getValue();
        pin2 = dialogReturn.getValue2();
        // Cancel, or a null or empty value in either field, ends the method silently: no state
        // change and no thread started.
        if ((dialogReturn.getSelectedOption() == ButtonType.OK) && (pin != null) && (!pin.equalsIgnoreCase(""))
                && (pin2 != null) && (!pin2.equalsIgnoreCase(""))) {

            // This comparison is case-sensitive, unlike the emptiness checks above.
            if (!pin.equals(pin2)) {
                // Call Message Dialog Factory
                MessageDialogFactoryImpl.getMessageDialogFactory().generateAlertMessage(
                        ResourceBundleManager.getApplicationBundle().getString("passwordsNotMatch"),
                        ResourceBundleManager.getApplicationBundle().getString("error"), Alert.AlertType.ERROR);
            } else {
                // Update the certificate $certRequestData in the
                // certificates table as in course
                processActivationInCourse(certRequestData);

                String threadName = "activatePKCS11Cert" + certRequestData.getCertAuthData().getLocator();
                Thread activationThread = new Thread(() -> {
                    try {
                        CertActivationResult activationResult;
                        // The activation password is the SMS code followed by the email code, e.g.
                        // "1234" and "ABCD" give "1234ABCD".
                        String sigPassword = certRequestData.getCertAuthData().getSmsCode()
                                + certRequestData.getCertAuthData().getEmailCode();
                        // The PFX path picks the signing variant by the presence of a WSAR
                        // request, while the smart card path uses isArCert().
                        if (certRequestData.getWsarRequest() != null) {
                            File repository = new File(CompilationDataUtil.getAppDataUserDir(), "ANFCM repository");
                            File localFile = new File(repository, certRequestData.getCertAuthData().getLocator());
                            File sigFile = new File(localFile, certRequestData.getCertAuthData().getLocator() + ".sig");
                            activationResult = activatorPFX.activatePFXSignCert(sigPassword, sigFile, pin.toCharArray(),
                                    certRequestData.getPfx());
                        } else {
                            // Generate the keys and start the activation process
                            activationResult = activatorPFX.activatePFXCert(certRequestData.getCertAuthData().getLocator(),
                                    sigPassword, pin.toCharArray(), certRequestData.getCsr(),
                                    certRequestData.getPfx());
                        }
                        // Process result on UI thread.
                        Platform.runLater(() -> processActivationResult(certRequestData, activationResult, pin));

                    } catch (NullPointerException e) {
                        Log4jFacade.logException(ActivationModuleDataController.class, "Exception occurred", e);

                        Platform.runLater(() -> {

                            processActivationResultError(certRequestData, "ERR_SSL_GENERATION");
                        });
                        throw e;
                    } catch (Exception e) {
                        Log4jFacade.logException(ActivationModuleDataController.class, "Exception occurred", e);

                        Platform.runLater(() -> {
                            processActivationResultError(certRequestData, "ERR_SSL_GENERATION");
                        });
                        throw e;
                    } finally {
                        // Remove the activation thread from active thread
                        // list in the context and close the app if no
                        // thread is left.
                        List<String> threads = (List<String>) context.getRegisteredObject("APP_THREADS");
                        threads.remove(threadName);
                        if (threads.isEmpty()) {
                            // Same rule as the smart card path: the finally always removes
                            // threadName, and an empty APP_THREADS list ends the process with
                            // status 0.
                            System.exit(0);
                        }
                    }
                });
                activationThread.setDaemon(true);
                // This is only the Java thread name; the APP_THREADS entry is threadName.
                activationThread.setName("activatePFXCert" + certRequestData.getCertAuthData().getLocator());
                // Add activation thread name to the running threads list.
                ((List<String>) context.getRegisteredObject("APP_THREADS")).add(threadName);
                activationThread.start();

                AvailableCertificatesData certificatesData = (AvailableCertificatesData) context
                        .getRegisteredObject("AVAILABLE_CERT_DATA");
                certificatesData.setActiveCertRequest(null);
            }
        }
    }

    /**
     * Stores the certificate as in course of activation, notifies the user and
     * returns to the activated certificates view.
     *
     * @param certRequestData
     *            contains all required data of certificate request to activate.
     */
    private void processActivationInCourse(CertRequestData certRequestData) {

        AvailableCertificatesData certificatesData;
        certificatesData = (AvailableCertificatesData) context.getRegisteredObject("AVAILABLE_CERT_DATA");
        // NEW means a first attempt and the entry is written with updateCertificate; any other
        // state, such as ERROR from a retry, is reset to NEW and the whole data set saved.
        if (certRequestData.getCertState() == CertState.NEW) {
            certificatesData.updateCertificate(certRequestData);
        } else {
            certRequestData.setCertState(CertState.NEW);
            certificatesData.saveChange();
        }

        String popupMsg;
        // Fill pop-up with different content, depending on the activation
        // method.
        popupMsg = (ResourceBundleManager.getApplicationBundle().getString("processRequest")
                + certRequestData.getCertAuthData().getLocator()
                + (certRequestData.getRequestType() == CertRequestDataTypeEnum.PKCS11
                ? ResourceBundleManager.getApplicationBundle().getString("processRequestSmartCard")
                : ""));
        Log4jFacade.log(ActivationModuleDataController.class, "Empieza a mostrar NOTIFICACION", LogType.INFO);
        // Call popup data factory
        PopupNotificationFactory.getPopupNotificationFactory().generateInformationPopupNotification(
                ResourceBundleManager.getApplicationBundle().getString("appFullName"), popupMsg,
                (Stage) context.getRegisteredObject("PRIMARY_STAGE"));
        Log4jFacade.log(ActivationModuleDataController.class, "Termina de mostrar NOTIFICACION " + popupMsg,
                LogType.INFO);
        // Return to the activated certificates view
        navigateToView(ActivatedCertsModuleController.class, ActivatedCertsModuleController.class);

        // After the hand-off the menu is told no request is active and the login panel data is
        // cleared.
        executeHandleAction(NavigationMenuController.class, "notifyNoneActiveCertRequest");
        executeHandleAction(LoginPanelController.class, "clearDataAction");
    }

    /**
     * Marks the certificate activation as failed and shows the error message
     * to the user.
     *
     * @param certRequestData
     *            contains all required data of certificate request to activate.
     * @param msgKey
     *            key of the error message in the exceptions bundle
     */
    private void processActivationResultError(CertRequestData certRequestData, String msgKey) {

        Log4jFacade.log(ActivationModuleDataController.class, "Activacion terminada con error" + msgKey, LogType.DEBUG);
        // ERROR is persisted with saveChange so a later activateCert keeps it and the next attempt
        // is treated as a retry.
        certRequestData.setCertState(CertState.ERROR);
        AvailableCertificatesData certificatesData;
        certificatesData = (AvailableCertificatesData) context.getRegisteredObject("AVAILABLE_CERT_DATA");
        certificatesData.saveChange();
        Log4jFacade.log(ActivationModuleDataController.class,
                "Empieza a mostrar MENSAJE ERROR", LogType.ERROR);

        // Call Message Dialog Factory
        MessageDialogFactoryImpl.getMessageDialogFactory().generateAlertMessage(
                ResourceBundleManager.getExceptionsBundle().getString(msgKey)
                        + certRequestData.getCertAuthData().getLocator(),
                "activationError", Alert.AlertType.ERROR);

        Log4jFacade.log(ActivationModuleDataController.class,
                "Empieza a mostrar MENSAJE ERROR "
                        + ResourceBundleManager.getExceptionsBundle().getString(msgKey)
                        + certRequestData.getCertAuthData().getLocator(),
                LogType.ERROR);
        // Deregister controlled mechanism
        context.register("SMARTCARD_ACTIVATION", false);
        navigateToView(ActivatedCertsModuleController.class, ActivatedCertsModuleController.class);

    }

    /**
     * Process activation result
     *
     * @param certRequestData
     *            data of certificate used in the activation .
     * @param activationResult
     *            activation data for processing
     * @param pfxPin
     *            PFX file password used in the activation process
     */
    private void processActivationResult(CertRequestData certRequestData, CertActivationResult activationResult,
                                         String pfxPin) {

        Log4jFacade.log(ActivationModuleDataController.class,
                "Activacion terminada con exito" + activationResult.getUploadResponse().isSuccess(), LogType.DEBUG);
        // Only a successful upload response counts as activated; the request then moves to PENDING
        // with the current time as activation date.
        if (activationResult.getUploadResponse().isSuccess()) {
            certRequestData.setActivationDate(new Date());
            certRequestData.setCertState(CertState.PENDING);
            AvailableCertificatesData certificatesData;
            certificatesData = (AvailableCertificatesData) context.getRegisteredObject("AVAILABLE_CERT_DATA");
            certificatesData.saveChange();
            Log4jFacade.log(ActivationModuleDataController.class,
                    "Empieza a mostrar NOTIFICACION", LogType.INFO);
            // Call Notification factory
            PopupNotificationFactory.getPopupNotificationFactory().generateSuccessPopupNotification(
                    ResourceBundleManager.getApplicationBundle().getString("appFullName"),
                    ResourceBundleManager.getExceptionsBundle().getString("theRequest")
                            + certRequestData.getCertAuthData().getLocator() + " "
                            + ResourceBundleManager.getExceptionsBundle().getString("hasBeenActivated"),
                    (Stage) context.getRegisteredObject("PRIMARY_STAGE"));

            Log4jFacade.log(ActivationModuleDataController.class,
                    "Termina de mostrar NOTIFICACION "+ResourceBundleManager.getExceptionsBundle().getString("theRequest")
                            + certRequestData.getCertAuthData().getLocator() + " "
                            + ResourceBundleManager.getExceptionsBundle().getString("hasBeenActivated"),
                    LogType.INFO);

            // Deregister controlled mechanism
            context.register("SMARTCARD_ACTIVATION", false);
            navigateToView(ActivatedCertsModuleController.class, ActivatedCertsModuleController.class);
        } else {
            Log4jFacade.log(ActivationModuleDataController.class, activationResult.getUploadResponse().getError(),
                    LogType.ERROR);
            System.out.println(activationResult.getUploadResponse().getError());
            processActivationResultError(certRequestData, "ERR_SSL_GENERATION");
            // The error dialog and the ERROR state are already in place when this is thrown; it is
            // raised inside a Platform.runLater task on the FX thread, not in the worker.
            throw new CertCreatorDownloadJsonException(activationResult.getUploadResponse().getError());
        }
    }

    /**
     * Loads all certificate data from the selected certificate. These data are
     * showed in the data view selected certificate.
     */
    @ActionMethod("fillDynamicData")
    public void fillDynamicData() {

        // Clear VBox containing the categories.
        categoriesList.getChildren().clear();

        AvailableCertificatesData certificatesData;
        // Get AVAILABLE_CERT_DATA registered object in APPLICATION SCOPE.
        certificatesData = (AvailableCertificatesData) context.getRegisteredObject("AVAILABLE_CERT_DATA");
        // certRequestData is set only here; nextButton and the activation methods rely on it, so
        // if filling fails in init the field can stay null.
        certRequestData = certificatesData.getActiveCertRequest();

        RequestMapper requestMapper = RequestMapperFactory.getRequestMapper(certRequestData, false);
        if (requestMapper != null) {
            requestMapper.mapRequest(categoriesList);
        }

        log.info("CertProfile: " + certRequestData.getCertRequestProfile());
        // Hide smart card section
        smartCardSection.setVisible(false);

        // Remove categories without content
        List<Node> emptyNodes = new LinkedList<>();
        for (Node pane : categoriesList.getChildren()) {
            // Every child is assumed to be a TitledPane whose content is a VBox; any other child
            // makes this cast throw ClassCastException.
            if (((VBox) ((TitledPane) pane).getContent()).getChildren().isEmpty()) {
                emptyNodes.add(pane);
            }
        }

        // Empty panes are collected first and removed afterwards, because removing from the
        // children list while iterating it would fail.
        categoriesList.getChildren().removeAll(emptyNodes);
    }

    /**
     * Processes a node from a JSON
     *
     * @param jsonNode
     *            data comes connected to panel to connect
     * @param level
     *            node level
     * @param listIndex
     *            order on list of node
     * @param parentPane
     *            node parent
     */
    private void processNode(JsonNode jsonNode, int level, int listIndex, Node parentPane) {

        // Missing and JSON null nodes render nothing.
        if (jsonNode == null || jsonNode instanceof NullNode)
            return;
        // Process value node
        if (jsonNode.isValueNode()) {
            // Append value and finish
            RequestDataVisualGenerator.generateValueLabel((TitledPane) parentPane, jsonNode.asText(), listIndex);
        }
        // If it is an array node
        else if (jsonNode.isArray()) {
            // Append each node of the array to original as an object node
            int index = 0;
            for (JsonNode arrayItem : jsonNode) {
                // Array items are numbered from 1; -1 is reserved for "not a list item". A
                // three-item array gives 1, 2, 3.
                index++;
                appendNode(arrayItem, level, index, parentPane);
            }
        }
        // If it is an object node
        else if (jsonNode.isObject()) {
            // Append its fields to this node
            appendNode(jsonNode, level, -1, parentPane);
        }
    }

    /**
     * Append a node from a JSON
     *
     * @param node
     *            to append
     * @param level
     *            node level
     * @param listIndex
     *            order on list of node
     * @param parentPane
     *            node parent
     */
    private void appendNode(JsonNode node, int level, int listIndex, Node parentPane) {

        Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
        // A list item without fields is processed as a value
        if (listIndex != -1 && !fields.hasNext()) {
            processNode(node, level, listIndex, parentPane);
        }
        // Iterate fields
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> jsonField = fields.next();
            // If value is null, skip to the next one
            if (jsonField.getValue() == null || jsonField.getValue() instanceof NullNode)
                continue;
            // If empty text, skip to the next one
            if (jsonField.getValue().isTextual() && jsonField.getValue().asText().trim().isEmpty())
                continue;

            // Add field name
            Node newParentPane = addFieldNameToPanel(jsonField.getKey(), level, parentPane);
            // A null pane skips this field and its whole subtree.
            if (newParentPane == null)
                continue;
            // Children go one level deeper but keep the list index of the enclosing item.
            processNode(jsonField.getValue(), level + 1, listIndex, newParentPane);
        }
    }

    /**
     * Add an node from a JSON
     *
     * @param fieldName
     *            node name
     * @param level
     *            node level
     * @param parentPane
     *            node parent
     */
    private Node addFieldNameToPanel(String fieldName, int level, Node parentPane) {

        // Level 1 fields become titled panes in the VBox, level 2 fields become labels inside a
        // TitledPane, and deeper levels reuse the parent pane; the parent passed in must match
        // these casts.
        if (level == 1) {
            return RequestDataVisualGenerator.generateTitled((VBox) parentPane, fieldName);
        } else if (level == 2) {
            return RequestDataVisualGenerator.generateLabel((TitledPane) parentPane, fieldName, -1);
        }
        return parentPane;
    }

}
