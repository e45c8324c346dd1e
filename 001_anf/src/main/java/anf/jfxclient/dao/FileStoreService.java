/*
 * Keeps the user's certificate request list as an indented JSON array in certData.json, inside the
 * per-user app data directory. The constructor sets up the JSON mapper (indentation, and binding
 * the CertRequest interface to CertRequestImpl) before loadAll or save can use it. loadAll first
 * moves older data from the working directory, then reads the file. If the file cannot be decoded,
 * loadAll renames it aside and shows an alert on the JavaFX thread. save rewrites the whole file.
 * Neither method throws: read failures give an empty list and write failures are only logged.
 */
package anf.jfxclient.dao;

import anf.jfxclient.log4j.Log4jFacade;
import anf.jfxclient.messageDialog.MessageDialogFactoryImpl;
import anf.jfxclient.models.CertRequestData;
import anf.jfxclient.resourceBundle.ResourceBundleManager;
import anf.jfxclient.util.CompilationDataUtil;
import anf.jfxclient.util.FileUtils;

import com.renmetia.cert.request.model.CertRequest;
import com.renmetia.cert.request.model.impl.CertRequestImpl;
import com.renmetia.oauth.json.JSONFactory;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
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

public class FileStoreService {
    private static final Logger log = LogManager.getLogger(FileStoreService.class);

    /**
     * Anonymous subclass keeps the generic element type at runtime, so Jackson builds
     * CertRequestData elements rather than plain maps.
     */
    private TypeReference<List<CertRequestData>> typeReference = new TypeReference<List<CertRequestData>>() {
    };

    private File certFile;

    public FileStoreService() {
        JSONFactory.getMapper().enable(SerializationFeature.INDENT_OUTPUT);
        // Lets fields declared as the CertRequest interface be deserialized as CertRequestImpl;
        // loadAll needs this set up before it reads.
        JSONFactory.deserializeInterface(CertRequest.class, CertRequestImpl.class);
        certFile = new File(CompilationDataUtil.getAppDataUserDir(), "certData.json");
    }

    public List<CertRequestData> loadAll() {
        try {
            // Move data found in the working directory into the user's app data directory
            if (!certFile.exists() && new File("certData.json").exists()) {
                // Moves the file only when the app data copy is absent, so an existing app data
                // file is never overwritten.
                FileUtils.relocateFile(new File("certData.json"), certFile);
            }
            // The repository directory gets the same treatment: it is moved only when the app data
            // directory lacks it and the working directory has it.
            if (!new File(CompilationDataUtil.getAppDataUserDir(), "ANFCM repository").exists() && new File("ANFCM repository").exists()) {
                FileUtils.relocateFile(new File("ANFCM repository"), new File(CompilationDataUtil.getAppDataUserDir(), "ANFCM repository"));
            }
            if (!certFile.exists()) {
                // No file yet, as on a first run, means no stored requests.
                return new ArrayList<>();
            }
            return JSONFactory.getMapper().reader().forType(typeReference).readValue(org.apache.commons.io.FileUtils.readFileToString(certFile, StandardCharsets.UTF_8));
        } catch (FileNotFoundException e) {
            log.warn("el archivo de configuracion no existe: " + certFile, e);
            return new ArrayList<>();
        } catch (IOException e) {
            try {
                log.warn("error decodificando el archivo de configuracion", e);
                // Set the unreadable file aside under a timestamped name and tell the user
                SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy h.mm.ss a");
                File json = new File(CompilationDataUtil.getAppDataUserDir(), "certData.json");
                Path source = Paths.get(json.getAbsolutePath());
                // Renaming the unreadable file means the next loadAll finds no file and starts
                // from an empty list instead of failing again.
                Files.move(source,
                        source.resolveSibling("certData corrupted " + formatter.format(new Date()) + ".json"),
                        StandardCopyOption.REPLACE_EXISTING);
                // Deferred to the JavaFX application thread because loadAll may be called from
                // another thread, and dialogs must be built on that thread.
                Platform.runLater(() -> {
                        MessageDialogFactoryImpl.getMessageDialogFactory().generateAlertMessage(ResourceBundleManager.getExceptionsBundle().
                                getString("ERR_READING_FILE_JSON") + ": \"" +
                                source.resolveSibling("certData corrupted " + formatter.format(new Date()) + ".json").toAbsolutePath() + "\"", "CorruptedFile", Alert.AlertType.INFORMATION);
                });
            } catch (IOException e1) {
                // If the rename fails, the bad file stays in place and no alert is shown.
                Log4jFacade.logException(FileStoreService.class, "Exception occurred", e1);
                return new ArrayList<>();
            }
            Log4jFacade.logWarn(FileStoreService.class, "Error reading activated certificates file");
            return new ArrayList<>();
        }
    }

    /**
     * Overwrites the file with the full list; on failure the caller is not told, and only a log
     * entry records it.
     */
    public void save(List<CertRequestData> certRequestDataList) {
        try {
            ObjectWriter writer = JSONFactory.getMapper().writer().forType(typeReference);
            writer.writeValue(certFile, certRequestDataList);
        } catch (IOException e) {
            Log4jFacade.logException(FileStoreService.class, "Error actualizando el archivo de configuracion " + certFile, e);
        }
    }

}
