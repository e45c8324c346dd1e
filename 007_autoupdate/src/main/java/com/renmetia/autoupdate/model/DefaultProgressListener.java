/*
 * Implements the update progress callbacks by logging lifecycle events through log4j. Each error
 * and the stop-required event become a confirmation prompt on the MessageController given at
 * construction. The boolean each prompt returns is passed straight back to the hook's caller, so
 * the controller decides whether the update goes on. It never asks for a stop on its own, since
 * checkStop always returns false.
 */
package com.renmetia.autoupdate.model;

import com.renmetia.autoupdate.client.model.FileVersion;
import com.renmetia.autoupdate.text.Texts;

import java.io.File;
import java.util.List;

import javafx.scene.control.Alert;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DefaultProgressListener implements UpdateProgressListener {

    private static final Logger log = LogManager.getLogger(DefaultProgressListener.class);

    /**
     * Receives every prompt and message this listener raises.
     */
    private MessageController messageController;

    public DefaultProgressListener(MessageController messageController) {
        this.messageController = messageController;
    }

    @Override
    public boolean checkStop() throws InterruptedException {
        return false;
    }

    @Override
    public void onBackupStart() {
        log.info("comienza el backup de los archivos");
    }

    @Override
    public void onBackupEnd() {
        log.info("termina el backup de los archivos");
    }

    @Override
    public void onRestoreStart() {
        log.info("comienza el restore de los archivos");
    }

    @Override
    public void onRestoreEnd() {
        log.info("termina el restore de los archivos");
    }

    @Override
    public void onFinishStart() {
        log.info("finalizando actualizacion");
    }

    @Override
    public void onFinishEnd(boolean success) {
        log.info("actualizacion finalizada {}", success);
    }

    @Override
    public void onUpdateFileStart(FileVersion fv) {
        log.info("descargando {}", fv.getPath());
    }

    @Override
    public void onUpdateFile(FileVersion appFile) {
        log.info("actualizado {}", appFile.getPath());
    }

    /**
     * Error prompts use AlertType ERROR. The File itself, not its FileVersion, fills the
     * error.delete.file text.
     */
    @Override
    public boolean onDeleteFileError(File appFile, FileVersion version) {
        return messageController.showConfirmMessage(Texts.getText("error.delete.file", appFile), Alert.AlertType.ERROR);
    }

    @Override
    public boolean onUpdateFileError(FileVersion appFile, Exception e) {
        // The FileVersion path fills the error.update.file text, and the exception is handed to
        // the controller with it.
        return messageController.showConfirmMessage(Texts.getText("error.update.file", appFile.getPath()), e, Alert.AlertType.ERROR);
    }

    @Override
    public boolean onUpdateFilesError(Exception e) {
        return messageController.showConfirmMessage(Texts.getText("error.update.files"), e, Alert.AlertType.ERROR);
    }

    @Override
    public boolean onRestoreFileError(File appFile, Exception e) {
        return messageController.showConfirmMessage(Texts.getText("error.restore.file", appFile), e, Alert.AlertType.ERROR);
    }

    @Override
    public boolean onRestoreFilesError(Exception e) {
        return messageController.showConfirmMessage(Texts.getText("error.restore.files"), e, Alert.AlertType.ERROR);
    }

    /**
     * Uses AlertType CONFIRMATION, unlike the error hooks, and returns the controller's answer.
     */
    @Override
    public boolean onStopRequired() {
        return messageController.showConfirmMessage(Texts.getText("stop.required"), Alert.AlertType.CONFIRMATION);
    }

    /**
     * The only hook that shows a plain message rather than asking for confirmation.
     */
    @Override
    public void onUpdateCancel() {
        messageController.showMessage(Texts.getText("update.cancel"));
    }

    /**
     * An empty list logs a single line; otherwise the count is logged, then one line per
     * FileVersion.
     */
    @Override
    public void onUpdateStart(List<FileVersion> latestVersions) {
        if (latestVersions.isEmpty()) {
            log.info("aplicacion actualizada");
        } else {
            log.info("comienza el update de {} archivos", latestVersions.size());
            for (FileVersion version: latestVersions) {
                log.info("a actualizar: {}", version);
            }
        }
    }

    @Override
    public void onUpdateSuccess(List<File> updatedFiles) {
        log.info("se actualizaron {} archivos", updatedFiles.size());

        for (File file : updatedFiles) {
            log.info("actualizado: {}", file.getPath());
        }
    }
}
