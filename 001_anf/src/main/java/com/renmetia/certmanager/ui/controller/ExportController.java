/*
 * JavaFX screen that exports the certificate request registered in the shared context to a
 * user-chosen directory in one or more formats. init reads the request stored under
 * "CERT_DATA_TO_PROCESS", fills the header label, installs tooltips, preselects formats by profile
 * and request type, and wires the two links and the export button. Both export actions go through
 * exportCertTo, which asks for a directory and, for PFX requests, a PIN, then runs
 * processExportTask inside a work indicator dialog. processExportTask exports each format in turn,
 * collects failures, and reports the outcome on the JavaFX thread.
 */
package com.renmetia.certmanager.ui.controller;

import anf.jfxclient.api.CertExporter;
import anf.jfxclient.api.IssuedCertDownloader;
import anf.jfxclient.controllers.modules.ExportModuleController;
import anf.jfxclient.controllers.visualComponents.WorkIndicatorDialog;
import anf.jfxclient.fileChooser.FileChooserFactoryImpl;
import anf.jfxclient.log4j.Log4jFacade;
import anf.jfxclient.messageDialog.DialogReturn;
import anf.jfxclient.messageDialog.MessageDialogFactoryImpl;
import anf.jfxclient.models.AvailableCertificatesData;
import anf.jfxclient.models.CertRequestData;
import anf.jfxclient.models.CertRequestDataTypeEnum;
import anf.jfxclient.resourceBundle.ResourceBundleManager;

import com.renmetia.certmanager.ui.service.DownloadCertRequestService;
import com.jfoenix.controls.JFXButton;

import de.jensd.fx.glyphs.materialdesignicons.MaterialDesignIconView;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ExportController extends AbstractController {

    private static final Logger log = LogManager.getLogger(ExportController.class);

    @FXML
    private CheckBox caCrtFormat;
    @FXML
    private MaterialDesignIconView caCrtInfo;
    @FXML
    private JFXButton cancelButton;
    @FXML
    private CheckBox cerBase64Format;
    @FXML
    private MaterialDesignIconView cerBase64Info;
    @FXML
    private CheckBox cerDERFormat;
    @FXML
    private MaterialDesignIconView cerDERInfo;
    @FXML
    private CheckBox crtFormat;
    @FXML
    private MaterialDesignIconView crtInfo;
    @FXML
    private JFXButton exportButton;
    @FXML
    private Hyperlink exportZIPLink;
    @FXML
    private Hyperlink downloadChangesLink;
    @FXML
    private VBox formatsVbox;
    @FXML
    private Label locatorLabel;
    @FXML
    private CheckBox p7bFormat;
    @FXML
    private MaterialDesignIconView p7bInfo;
    @FXML
    private CheckBox pemFormat;
    @FXML
    private HBox pemHbox;
    @FXML
    private MaterialDesignIconView pemInfo;
    @FXML
    private CheckBox pfxFormat;
    @FXML
    private HBox pfxHbox;
    @FXML
    private MaterialDesignIconView pfxInfo;
    @FXML
    private StackPane rootPane;

    /**
     * Set once in init from the context and read by every export and download action afterwards.
     */
    private CertRequestData certRequestData;
    private DownloadCertRequestService downloadCertRequestService;


    @Override
    public void init() {
        super.init();
        downloadCertRequestService = new DownloadCertRequestService(stage, context, new IssuedCertDownloader());

        // Registers an empty finish callback, so this screen does nothing when a download
        // completes.
        downloadCertRequestService.setOnFinish(() -> {

        });

        this.certRequestData = (CertRequestData) context.getRegisteredObject("CERT_DATA_TO_PROCESS");
        if (certRequestData != null) {
            // Builds a two-line header: the localized "exportYourCert" text, the profile,
            // "withLocator", the locator, then "desiredFormat" on the next line.
            locatorLabel.setText(ResourceBundleManager.getApplicationBundle().getString("exportYourCert")+" "+certRequestData.getCertRequestProfile()+" "+
                    ResourceBundleManager.getApplicationBundle().getString("withLocator")+" "+
                    certRequestData.getCertAuthData().getLocator()+"\n"+
                    ResourceBundleManager.getApplicationBundle().getString("desiredFormat"));
        }

        addToolTip("PFXDescription",pfxInfo);
        addToolTip("PEMDescription",pemInfo);
        addToolTip("CRTDescription",crtInfo);
        addToolTip("CERDescription",cerBase64Info);
        addToolTip("CERDescriptionDER",cerDERInfo);
        addToolTip("P7BDescription",p7bInfo);
        addToolTip("CRTDescription",caCrtInfo);

        // The match ignores case because the profile is upper-cased first, so a profile containing
        // "qseal" preselects PFX and CER Base64; any other profile, or no request, preselects PEM
        // and CA CRT.
        if(certRequestData != null && certRequestData.getCertRequestProfile().toUpperCase().contains("QSEAL")){
            pfxFormat.setSelected(true);
            cerBase64Format.setSelected(true);
        }else{
            pemFormat.setSelected(true);
            caCrtFormat.setSelected(true);
        }

        // Runs after the preselection so its unselecting wins; for example, a PKCS11 request
        // without QSEAL ends with only CA CRT selected. The list is moved up 50 px to close the
        // gap left by the two hidden rows.
        if(certRequestData != null && certRequestData.getRequestType() == CertRequestDataTypeEnum.PKCS11){
            pfxHbox.setVisible(false);
            pfxFormat.setSelected(false);
            pemFormat.setSelected(false);
            pemHbox.setVisible(false);
            formatsVbox.setTranslateY(-50);
        }


        downloadChangesLink.setOnAction((e)->{
            downloadChanges();
        });
        exportZIPLink.setOnAction((e) ->{
            exportZIPLink();
        });
        exportButton.setOnAction((e) -> {
            exportButton();
        });
    }

    private void addToolTip(String descriptionKey, Node elemNode){
        Tooltip tooltip = new Tooltip(ResourceBundleManager.getApplicationBundle().getString(descriptionKey));
        tooltip.setShowDuration(Duration.seconds(20));
        tooltip.setWrapText(true);
        // With auto-hide off and a 20-second show duration, the tooltip stays readable while the
        // pointer rests on the icon.
        tooltip.setAutoHide(false);
        tooltip.setWidth(250);
        tooltip.setMaxWidth(250);

        Tooltip.install(elemNode,tooltip);
        stage.getScene().getStylesheets().add(getClass().getResource("/styles/tool-tip.css").toExternalForm());
    }

    /**
     * Formats are added in checkbox order, so PEM plus CA CRT gives ["PEM", "CA_CRT"]. If nothing
     * is checked the list is empty: the directory and PIN prompts still appear, the export loop
     * runs zero times, and the success path follows.
     */
    public void exportButton(){
        List<String> exportFormatsList = new LinkedList<>();
        if(pfxFormat.isSelected())exportFormatsList.add("PFX");
        if(pemFormat.isSelected())exportFormatsList.add("PEM");
        if(crtFormat.isSelected())exportFormatsList.add("CRT");
        if(cerBase64Format.isSelected())exportFormatsList.add("CER_BASE64");
        if(cerDERFormat.isSelected())exportFormatsList.add("CER_DER");
        if(p7bFormat.isSelected())exportFormatsList.add("P7B");
        if(caCrtFormat.isSelected())exportFormatsList.add("CA_CRT");

        exportCertTo(exportFormatsList);
    }

    public void exportZIPLink(){
        // The ZIP link bypasses the checkboxes and exports the single format "ZIP".
        exportCertTo(List.of("ZIP"));
    }

    public void downloadChanges(){
        // The request is marked active on the shared certificate data before that data and the
        // locator are passed to the download service.
        AvailableCertificatesData certificatesData = (AvailableCertificatesData)
                context.getRegisteredObject("AVAILABLE_CERT_DATA");
        certificatesData.setActiveCertRequest(certRequestData);

        downloadCertRequestService.downloadData(certificatesData,certRequestData.getCertAuthData().getLocator());
    }

    private void exportCertTo(List<String> formatList){
        // A null result means the chooser was dismissed, and the method then does nothing.
        File file = FileChooserFactoryImpl.getFileChooserFactory().generateDirectoryChooser(context);
        if(file != null){
            DialogReturn dialogReturn = null;
            String pin = null;
            // Only PFX requests prompt for a PIN; for any other type, pin stays null.
            if(certRequestData.getRequestType() == CertRequestDataTypeEnum.PFX){
                dialogReturn = MessageDialogFactoryImpl
                        .getMessageDialogFactory().generatePasswordDialog(
                                ResourceBundleManager.getApplicationBundle().getString("insertPin"),
                                ResourceBundleManager.getApplicationBundle().getString("insertPinDesc"),
                                ResourceBundleManager.getApplicationBundle().getString("exportDescription"),
                                ResourceBundleManager.getApplicationBundle().getString("cancelButton"));

                pin = dialogReturn.getValue();
            }

            // A PKCS11 request proceeds with a null PIN. A PFX request proceeds only when OK was
            // pressed and the PIN is non-empty, so Cancel or a blank entry ends the export without
            // a message.
            if(certRequestData.getRequestType() == CertRequestDataTypeEnum.PKCS11 ||
                    (dialogReturn.getSelectedOption() == ButtonType.OK && pin != null && !pin.equalsIgnoreCase(""))){
                WorkIndicatorDialog<String> workIndicatorDialog = new WorkIndicatorDialog<>(
                        formatsVbox.getScene().getWindow(),
                        ResourceBundleManager.getApplicationBundle().getString("processExportation"));

                workIndicatorDialog.addTaskEndNotification((result) -> {
                    log.info(result);
                });

                // Copied into an effectively final local so the task lambda can capture it.
                String pinFinal = pin;
                // The input string and the returned 1 carry no data; the work is done entirely by
                // processExportTask.
                workIndicatorDialog.exec("", (inputParam) -> {
                    processExportTask(file,formatList,pinFinal);
                    return 1;
                });

            }
        }
    }

    private void processExportTask(File file, List<String> formatList, String pin){
        // Failures are keyed by format, so one failing format does not stop the formats after it.
        Map<String, Throwable> errors = new HashMap<>();
        // One exporter, bound to the chosen directory and request, handles every format in the
        // list.
        CertExporter exporter = new CertExporter(file, certRequestData);

        for(String format : formatList){
            log.info("Exportando certificado en " + format);
            try {
                exporter.exportCertTo(certRequestData, pin, format);


            } catch (Throwable e) {
                Log4jFacade.logException(ExportModuleController.class,
                        "Exception occurred " + e.getMessage(), e);
                errors.put(format,e);
            }
        }

        if(errors.isEmpty()){
            // UI work is posted to the JavaFX thread because this method runs from the work
            // indicator task.
            Platform.runLater(()->{
                MessageDialogFactoryImpl.getMessageDialogFactory().generateAlertSuccessMessage(
                        ResourceBundleManager.getExceptionsBundle().getString("hasBeenExported") +
                                certRequestData.getCertAuthData().getLocator() + ".","exportSuccess");
                next(ActivatedCertsController.class);
            });

            try {
                // Runs on the current thread right after the success dialog is posted, without
                // waiting for it. A failure to open the folder is only logged.
                Runtime.getRuntime().exec("explorer.exe "+file.getAbsolutePath());
            } catch (IOException e) {
                Log4jFacade.logException(ExportModuleController.class,
                        e.getMessage(), e);
            }
        }else{
            // The dialog is built on the JavaFX thread after the current thread name and all live
            // thread names are logged.
            Platform.runLater(()->{
                log.info(Thread.currentThread().getName());
                Set<Thread> threadSet = Thread.getAllStackTraces().keySet();
                for (Thread th : threadSet)
                    log.info("EXPORTS THREADS " + th.getName());

                String errorMsg = ResourceBundleManager.getExceptionsBundle().getString("exportErrorMsg");
                // HashMap iteration order is not insertion order, so failed formats can appear in
                // any order. For example, a PFX failure appends a blank line, "errorExportFormat
                // PFX:", and a dash followed by the mapped message.
                for(Map.Entry<String,Throwable> error : errors.entrySet()){
                    String format = error.getKey();
                    Throwable e = error.getValue();

                    errorMsg += "\n\n"+ResourceBundleManager.getExceptionsBundle().getString("errorExportFormat")+
                            " "+format+":\n-"+ResourceBundleManager.getErrorMessage(e.getMessage());
                }
                MessageDialogFactoryImpl.getMessageDialogFactory().generateAlertMessage(errorMsg,
                        "exportError", Alert.AlertType.ERROR);
            });
        }
    }

    @Override
    public StackPane rootPane() {
        // Returns the injected root pane for use by the controller framework.
        return rootPane;
    }
}
