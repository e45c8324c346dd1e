/*
 * A singleton that opens JavaFX save, open and directory dialogs, owned by the Stage registered as
 * "PRIMARY_STAGE" in the given ViewFlowContext. It reuses one FileChooser and one DirectoryChooser
 * for every call. Each call replaces the extension filters, but other settings stay from earlier
 * calls: a save dialog opens in the last directory set by generateSelectFileChooser, and an open
 * dialog shows the last initial file name. The JavaFX dialogs block until closed, must run on the
 * FX thread, and return null when cancelled.
 */
package anf.jfxclient.fileChooser;

import io.datafx.controller.flow.context.ViewFlowContext;

import java.io.File;

import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

public class FileChooserFactoryImpl implements IFileChooserFactory {

    private static final FileChooserFactoryImpl fileChooserFactory = new FileChooserFactoryImpl();

    private FileChooser fileChooser;

    private DirectoryChooser directoryChooser;

    private FileChooserFactoryImpl() {
        this.fileChooser = new FileChooser();
        this.directoryChooser = new DirectoryChooser();
    }

    public static FileChooserFactoryImpl getFileChooserFactory() {
        return fileChooserFactory;
    }

    @Override
    public File generateSaveAsFileChooser(String defaultFileName, String extension, ViewFlowContext context) {

        // For example, "report" and "pdf" give the suggested name "report.pdf" and the filter
        // "Documento PDF(*.pdf)" matching "*.pdf".
        fileChooser.setInitialFileName(defaultFileName + "." + extension);
        fileChooser.getExtensionFilters().clear();
        fileChooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("Documento "+ extension.toUpperCase()+"(*."+extension+")", "*."+extension));

        File selectedFile = fileChooser.showSaveDialog((Stage) context.getRegisteredObject("PRIMARY_STAGE"));

        return selectedFile;
    }

    @Override
    public File generateSelectFileChooser(File initialDirectory, String extension, ViewFlowContext context) {
        // initialDirectory must not be null; a path that does not exist falls back to the user's
        // home directory.
        if (!initialDirectory.exists()) {
            initialDirectory = new File(System.getProperty("user.home"));
        }
        fileChooser.setInitialDirectory(initialDirectory);
        fileChooser.getExtensionFilters().clear();
        fileChooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("Documento "+ extension.toUpperCase()+"(*."+extension+")", "*."+extension));
        File selectedFile = fileChooser.showOpenDialog((Stage) context.getRegisteredObject("PRIMARY_STAGE"));
        return selectedFile;
    }

    @Override
    public File generateDirectoryChooser( ViewFlowContext context ){
        File selectedFile = directoryChooser.showDialog((Stage) context.getRegisteredObject("PRIMARY_STAGE"));
        return selectedFile;
    }

}
