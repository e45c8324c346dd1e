/*
 * Both methods work on certData.json in the application data directory, written pretty-printed
 * through INDENT_OUTPUT. Before reading, loadAll moves a certData.json file and an ANFCM
 * repository folder left in the working directory into that directory, but only when no copy
 * exists there yet. A file that cannot be read or parsed is renamed aside with a timestamp and
 * reported in an alert. Every read failure ends in an empty list rather than an exception.
 */
package anf.jfxclient.models;

import anf.jfxclient.log4j.Log4jFacade;
import anf.jfxclient.messageDialog.MessageDialogFactoryImpl;
import anf.jfxclient.resourceBundle.ResourceBundleManager;
import anf.jfxclient.util.CompilationDataUtil;
import anf.jfxclient.util.FileUtils;

import com.renmetia.cert.profile.CertProfileFactory;
import com.renmetia.cert.request.model.CertRequest;
import com.renmetia.cert.request.model.impl.CertRequestImpl;
import com.renmetia.oauth.json.JSONFactory;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.control.Alert;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Stores the certificate requests as JSON in the application data directory.
 */
public class FileStoreService extends CertProfileFactory {

    private static final Logger log = LogManager.getLogger(FileStoreService.class);

    private ObjectMapper objectMapper;
    private File certFile;

    public FileStoreService() {
        objectMapper = JSONFactory.getMapper();
        objectMapper.enable(SerializationFeature.INDENT_OUTPUT);

        JSONFactory.deserializeInterface(CertRequest.class, CertRequestImpl.class);

        certFile = new File(CompilationDataUtil.getAppDataUserDir(), "certData.json");

    }

    /**
     * Loads the stored certificate requests
     *
     * @return list of certificate requests
     */
    public List<CertRequestData> loadAll() {
        // Same path as the certFile field, recomputed here as a local variable.
        File certFile = new File(CompilationDataUtil.getAppDataUserDir(), "certData.json");
        try {
            // code to switch from old to new path
            if (!certFile.exists() && new File("certData.json").exists())
                FileUtils.relocateFile(new File("certData.json"), certFile);

            if (!new File(CompilationDataUtil.getAppDataUserDir(), "ANFCM repository").exists() && new File("ANFCM repository").exists())
                FileUtils.relocateFile(new File("ANFCM repository"), new File(CompilationDataUtil.getAppDataUserDir(), "ANFCM repository"));

            // A first run with no file yields an empty, mutable list.
            if (!certFile.exists())
                return new ArrayList<>();

            return objectMapper.readValue(certFile, new TypeReference<List<CertRequestData>>() {
            });
        } catch (FileNotFoundException e) {
            log.warn("no se pudo cargar el listado de solicitudes del archivo " + certFile, e);
            return new ArrayList<>();
        } catch (IOException e) {


            // Any other IOException, including Jackson parse errors, is treated as a corrupted
            // file. The file is renamed to certData corrupted <timestamp>.json beside the
            // original, replacing any file of that name, so the next load starts empty.
            try {
                SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy h.mm.ss a");
                File json = new File(CompilationDataUtil.getAppDataUserDir(), "certData.json");
                Path source = Paths.get(json.getAbsolutePath());
                Files.move(source, source.resolveSibling("certData corrupted " + formatter.format(new Date()) + ".json"), StandardCopyOption.REPLACE_EXISTING);

                // The alert is queued on the JavaFX application thread, as JavaFX requires for
                // showing dialogs, so loadAll can return before the alert appears.
                Platform.runLater(() ->
                        MessageDialogFactoryImpl.getMessageDialogFactory().generateAlertMessage(
                                ResourceBundleManager.getExceptionsBundle().getString("ERR_READING_FILE_JSON") + ": \"" +
                                        source.resolveSibling("certData corrupted " + formatter.format(new Date()) + ".json").toAbsolutePath() + "\"",
                                "CorruptedFile",
                                Alert.AlertType.INFORMATION));
            } catch (IOException ioException) {
                // If the rename fails, the file stays in place and no alert is shown.
                Log4jFacade.logException(FileStoreService.class, "Exception occurred", ioException);
                return new ArrayList<>();
            }

            Log4jFacade.logWarn(FileStoreService.class, "Error reading activated certificates file");
            return new ArrayList<>();
        }
    }

    public void save(List<CertRequestData> certRequestDataList) {

        try {
            // The writer is typed for ArrayList, and writeValue replaces the whole file; an
            // IOException is only logged, so the caller cannot tell that the save failed.
            ObjectWriter objectWriter = objectMapper.writerFor(ArrayList.class);
            objectWriter.writeValue(certFile, certRequestDataList);
        } catch (IOException e) {
            Log4jFacade.logException(FileStoreService.class, "Exception occurred", e);
        }

    }
}
