/*
 * Exports the certificate request registered in the context under "CERT_DATA_TO_PROCESS" to a
 * directory the user picks, in one or more formats. init fills the label, installs the tooltips
 * and preselects formats from the request's profile and type. exportButton turns the checked boxes
 * into format codes, while exportZIPLink uses only "ZIP"; both go through exportCertTo, which asks
 * for a directory and, for PFX requests, a PIN. exportCertTo then stores formats, PIN and
 * directory in fields and runs processExportTask through a WorkIndicatorDialog. processExportTask
 * exports each format and reports success or the collected errors back on the JavaFX thread.
 */
package anf.jfxclient.controllers.modules;

import anf.jfxclient.api.CertExporter;
import anf.jfxclient.controllers.viewController.ViewControllerImpl;
import anf.jfxclient.controllers.visualComponents.WorkIndicatorDialog;
import anf.jfxclient.fileChooser.FileChooserFactoryImpl;
import anf.jfxclient.log4j.Log4jFacade;
import anf.jfxclient.messageDialog.DialogReturn;
import anf.jfxclient.messageDialog.MessageDialogFactoryImpl;
import anf.jfxclient.models.AvailableCertificatesData;
import anf.jfxclient.models.CertRequestData;
import anf.jfxclient.models.CertRequestDataTypeEnum;
import anf.jfxclient.resourceBundle.ResourceBundleManager;

import com.jfoenix.controls.JFXButton;

import de.jensd.fx.glyphs.materialdesignicons.MaterialDesignIconView;

import io.datafx.controller.ViewController;
import io.datafx.controller.flow.action.ActionMethod;
import io.datafx.controller.flow.action.ActionTrigger;
import io.datafx.controller.flow.action.LinkAction;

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
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.Duration;

import javax.annotation.PostConstruct;

@ViewController(value = "/anf/jfxclient/views/modules/view_export_module.fxml")
public class ExportModuleController extends ViewControllerImpl {

    /**
     * Read from the context in init; when null, the label keeps its FXML text and the PEM and CA
     * CRT boxes are preselected.
     */
    CertRequestData certificateData;

    @FXML
    private Label locatorLabel;
    @FXML
    private VBox formatsVbox;
    @FXML
    private MaterialDesignIconView pfxInfo;
    @FXML
    private CheckBox pfxFormat;
    @FXML
    private HBox pfxHbox;
    @FXML
    private MaterialDesignIconView pemInfo;
    @FXML
    private CheckBox pemFormat;
    @FXML
    private HBox pemHbox;
    @FXML
    private MaterialDesignIconView crtInfo;
    @FXML
    private CheckBox crtFormat;
    @FXML
    private MaterialDesignIconView cerBase64Info;
    @FXML
    private CheckBox cerBase64Format;
    @FXML
    private MaterialDesignIconView cerDERInfo;
    @FXML
    private CheckBox cerDERFormat;
    @FXML
    private MaterialDesignIconView p7bInfo;
    @FXML
    private CheckBox p7bFormat;
    @FXML
    private MaterialDesignIconView caCrtInfo;
    @FXML
    private CheckBox caCrtFormat;

    @FXML
    @LinkAction( ActivatedCertsModuleController.class )
    private JFXButton cancelButton;

    @FXML
    @ActionTrigger("downloadChanges")
    private Hyperlink downloadChangesLink;
    @FXML
    @ActionTrigger("exportZIPLink")
    private Hyperlink exportZIPLink;
    @FXML
    @ActionTrigger("exportButton")
    private Button exportButton;

    /**
     * A new dialog is created for each accepted export and set back to null by its task-end
     * notification.
     */
    private WorkIndicatorDialog<String> workIndicatorDialog = null;
    /**
     * formatList, file and pin carry one export's inputs from exportCertTo to processExportTask,
     * which reads them rather than taking parameters, so they must be assigned before the task
     * starts; pin stays null for PKCS11 requests.
     */
    private List<String> formatList;
    private File file;
    private String pin;

    @PostConstruct
    public void init() {

        certificateData = (CertRequestData) context.getRegisteredObject("CERT_DATA_TO_PROCESS");
        if(certificateData != null){
            locatorLabel.setText(ResourceBundleManager.getApplicationBundle().getString("exportYourCert") + " "+
                    certificateData.getCertRequestProfile() +
                    " "+ResourceBundleManager.getApplicationBundle().getString("withLocator") + " "+ certificateData.getCertAuthData().getLocator() + "\n"+ResourceBundleManager.getApplicationBundle().getString("desiredFormat"));
        }

        addToolTip("PFXDescription", pfxInfo);
        addToolTip("PEMDescription", pemInfo);
        addToolTip("CRTDescription", crtInfo);
        addToolTip("CERDescription", cerBase64Info);
        addToolTip("CERDescriptionDER", cerDERInfo);
        addToolTip("P7BDescription", p7bInfo);
        addToolTip("CRTDescription", caCrtInfo);

        // The profile match ignores case, so a profile such as "qseal-x" preselects PFX and CER
        // base64; any other profile preselects PEM and CA CRT.
        if(certificateData != null && certificateData.getCertRequestProfile().toUpperCase().contains("QSEAL")){
            pfxFormat.setSelected(true);
            cerBase64Format.setSelected(true);
        }else{
            pemFormat.setSelected(true);
            caCrtFormat.setSelected(true);
        }
        // Formats that include the private key are not available for PKCS11 requests
        if(certificateData != null && certificateData.getRequestType() == CertRequestDataTypeEnum.PKCS11) {
            pfxHbox.setVisible(false);
            pfxFormat.setSelected(false);
            pemFormat.setSelected(false);
            pemHbox.setVisible(false);
            // Moves the remaining format rows up 50 pixels to close the gap left by the two hidden
            // rows.
            formatsVbox.setTranslateY(-50);
        }
    }

    /**
     * Builds a wrapping tooltip that does not auto-hide, stays up to 20 seconds and is 250 pixels
     * wide, with its text from the application bundle. Each call also adds tool-tip.css to the
     * primary stage's scene, so the seven calls in init add it seven times.
     */
    private void addToolTip(String descriptionKey, Node elemNode) {

        Tooltip tooltip = new Tooltip(ResourceBundleManager.getApplicationBundle().getString(descriptionKey));
        tooltip.setShowDuration(Duration.seconds(20));
        tooltip.setWrapText(true);
        tooltip.setAutoHide(false);
        tooltip.setWidth(250);
        tooltip.setMaxWidth(250);

        Tooltip.install(elemNode, tooltip);
        ((Stage)context.getRegisteredObject("PRIMARY_STAGE")).getScene().getStylesheets().add(getClass().getResource( "/styles/tool-tip.css" ).toExternalForm());
    }

    @ActionMethod("downloadChanges")
    public void downloadChanges() {

        // Navigation comes first so that the active request is set and downloadData is triggered
        // on the ActivatedCertsModuleController view for this same request.
        navigateToView(ActivatedCertsModuleController.class,ActivatedCertsModuleController.class);
        AvailableCertificatesData certificatesData = (AvailableCertificatesData) context.getRegisteredObject("AVAILABLE_CERT_DATA");
        certificatesData.setActiveCertRequest(certificateData);
        executeHandleAction(ActivatedCertsModuleController.class,"downloadData");
    }

    @ActionMethod("exportZIPLink")
    public void exportZIPLink(){
        LinkedList<String> formatList = new LinkedList<>();
        formatList.add("ZIP");
        exportCertTo(formatList);
    }

    @ActionMethod("exportButton")
    public void exportButton(){

        // Codes are added in checkbox order, which is the order processExportTask exports them.
        // With no box checked the list is empty: the directory chooser still opens, nothing is
        // exported, and the empty error map is reported as success.
        List<String> exportFormatsList = new LinkedList<>();
        if (pfxFormat.isSelected()) {
            exportFormatsList.add("PFX");
        }
        if (pemFormat.isSelected()) {
            exportFormatsList.add("PEM");
        }
        if (crtFormat.isSelected()) {
            exportFormatsList.add("CRT");
        }
        if (cerBase64Format.isSelected()) {
            exportFormatsList.add("CER_BASE64");
        }
        if (cerDERFormat.isSelected()) {
            exportFormatsList.add("CER_DER");
        }
        if (p7bFormat.isSelected()) {
            exportFormatsList.add("P7B");
        }

        if (caCrtFormat.isSelected()) {
            exportFormatsList.add("CA_CRT");
        }

        exportCertTo(exportFormatsList);
    }

    private void exportCertTo(List<String> formatList) {

        // A null result means the chooser was dismissed, and the export is abandoned without any
        // message.
        File file = FileChooserFactoryImpl.getFileChooserFactory().generateDirectoryChooser(context);
        if(file != null){

            DialogReturn dialogReturn = null;
            String pin = null;
            // Only PFX requests prompt for a PIN; the dialog's value becomes the PIN passed to
            // every format export.
            if(certificateData.getRequestType() == CertRequestDataTypeEnum.PFX) {
                dialogReturn = MessageDialogFactoryImpl.getMessageDialogFactory().generatePasswordDialog(ResourceBundleManager.getApplicationBundle().getString("insertPin"), ResourceBundleManager.getApplicationBundle().getString("insertPinDesc"), ResourceBundleManager.getApplicationBundle().getString("exportDescription"), ResourceBundleManager.getApplicationBundle().getString("cancelButton"));
                pin = dialogReturn.getValue();
            }

            // PKCS11 requests proceed without a PIN; PFX requests proceed only when the dialog was
            // confirmed with OK and the PIN is neither null nor empty.
            if(certificateData.getRequestType() == CertRequestDataTypeEnum.PKCS11 || (dialogReturn.getSelectedOption() == ButtonType.OK && pin != null && !pin.equalsIgnoreCase(""))){

                this.formatList = formatList;
                this.pin = pin;
                this.file = file;

                workIndicatorDialog = new WorkIndicatorDialog<>(formatsVbox.getScene().getWindow(), ResourceBundleManager.getApplicationBundle().getString("processExportation"));

                // Prints the task result, which is the 1 returned below, and releases the dialog
                // reference.
                workIndicatorDialog.addTaskEndNotification(result -> {
                    System.out.println(result);
                    workIndicatorDialog = null;
                });

                // The task body ignores its input and always returns 1; failures are reported
                // inside processExportTask instead of through this result.
                workIndicatorDialog.exec("", inputParam -> {
                    processExportTask();
                    return Integer.valueOf(1);
                });
            }
        }
    }

    private void processExportTask() {

        // Failures are keyed by format code. Because the map is a HashMap, the error message lists
        // them in no fixed order, not in export order.
        Map<String, Throwable> errors = new HashMap<>();
        // One exporter, built from the chosen directory and the request, serves every format in
        // the loop.
        CertExporter exporter = new CertExporter(file, certificateData);
        for (String format : formatList) {

            System.out.println("Exportando certificado en "+format);

            // Catching Throwable per format lets the remaining formats still run after one fails.
            try {
                exporter.exportCertTo(certificateData, pin, format);
            } catch (Throwable e) {
                Log4jFacade.logException(ExportModuleController.class, "Exception occurred " + e.getMessage(), e);
                errors.put(format, e);
            }
        }

        if(errors.isEmpty()){
            // Posted to the JavaFX thread because this method runs inside the work-indicator task.
            // The message is the bundle text followed by the locator and a period.
            Platform.runLater(() -> {
                navigateToView(ActivatedCertsModuleController.class,ActivatedCertsModuleController.class);
                MessageDialogFactoryImpl.getMessageDialogFactory().generateAlertSuccessMessage(ResourceBundleManager.getExceptionsBundle().getString("hasBeenExported")+ certificateData.getCertAuthData().getLocator() + ".", "exportSuccess");
            });

            // Open the destination folder in the file explorer
            try {
                // Launched after the success UI is queued; if explorer.exe cannot be started, the
                // failure is only logged and the success alert still appears.
                Runtime.getRuntime().exec(new String[] { "explorer.exe", file.getAbsolutePath() });
            } catch (IOException e) {
                Log4jFacade.logException(ExportModuleController.class, e.getMessage(), e);
            }

        }else{

            // One failed format is enough to show only this error alert and stay on the export
            // view; formats that did succeed are not mentioned.
            Platform.runLater(() -> {
                System.out.println(Thread.currentThread().getName());
                Set<Thread> threadSet = Thread.getAllStackTraces().keySet();
                for (Thread thread : threadSet) {
                    System.out.println("EXPORTS THREADS "+thread.getName());
                }

                String errorMsg = ResourceBundleManager.getExceptionsBundle().getString("exportErrorMsg");
                for (Map.Entry<String, Throwable> error : errors.entrySet()) {
                    String format = error.getKey();
                    Throwable e = error.getValue();
                    // Each failed format adds a block "\n\n<errorExportFormat text>
                    // FORMAT:\n-<message>", with the exception message passed through
                    // getErrorMessage. For example, failures in PFX and P7B append two such blocks
                    // after the base exportErrorMsg text.
                    errorMsg += "\n\n"+ResourceBundleManager.getExceptionsBundle().getString("errorExportFormat")+" " + format + ":\n" + "-" + ResourceBundleManager.getErrorMessage(e.getMessage());
                }

                MessageDialogFactoryImpl.getMessageDialogFactory().generateAlertMessage(errorMsg, "exportError", Alert.AlertType.ERROR);
            });

        }
    }
}
