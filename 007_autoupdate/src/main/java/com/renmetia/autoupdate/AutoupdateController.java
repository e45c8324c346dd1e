/*
 * Applies a list of changed files to the application folder, with backup and rollback. When backup
 * is enabled, update first copies the existing files aside. If a file name matches a restart
 * filter, it asks the listener and runs the stop commands. It then deletes every listed file that
 * exists and downloads or removes each one by its action, retrying through callbacks on params. On
 * failure the backups are copied back; afterwards the backup and temp folders are removed, the
 * config file and registry record the newest version, and start commands run when a restart was
 * needed. The listener in params must be set before update.
 */
package com.renmetia.autoupdate;

import com.renmetia.autoupdate.client.DownloadFileVersionClient;
import com.renmetia.autoupdate.client.model.AppVersion;
import com.renmetia.autoupdate.client.model.FileAction;
import com.renmetia.autoupdate.client.model.FileVersion;
import com.renmetia.autoupdate.model.UpdateParams;
import com.renmetia.autoupdate.model.UpdateProgressListener;
import com.renmetia.autoupdate.registry.UpdateRegistryVersion;
import com.renmetia.autoupdate.services.CommandExecService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AutoupdateController {

    private static final Logger log = LogManager.getLogger(AutoupdateController.class);
    private DownloadFileVersionClient downloadFileClient;
    private UpdateParams params;

    public AutoupdateController(DownloadFileVersionClient downloadFileClient, UpdateParams params) {
        this.downloadFileClient = downloadFileClient;
        this.params = params;
    }

    /**
     * An empty list returns before any listener call. The finally block chooses restore, config
     * update, start commands and the final notice from two flags: success, which is true only when
     * updateFiles returns true, and update, which is false only when the listener refuses the
     * stop.
     */
    public void update(final List<FileVersion> latestVersions) throws IOException, InterruptedException {
        boolean success = false;
        UpdateProgressListener listener = params.getListener();
        if (latestVersions.isEmpty()) {
            return;
        }

        // Takes the greatest AppVersion among the files by its compareTo; this is the version
        // written to the config file and registry at the end.
        AppVersion latestVersion = latestVersions.stream().map(FileVersion::getApp)
                .max((s1, s2) -> s1.compareTo(s2)).orElse(null);

        if (params.isBackup()) {
            listener.onBackupStart();
            backupUpdateFiles(params, latestVersions);
            listener.onBackupEnd();
        }

        // Computed before any file changes so that the stop commands run before the replacement
        // and the start commands after it.
        boolean requiresRestart = requiresRestart(params, latestVersions);
        log.info("requires restart: {}", requiresRestart);
        boolean update = true;
        try {
            listener.checkStop();

            if (requiresRestart && (params.getStopCommands() != null) && !params.getStopCommands().isEmpty()) {
                // A refusal from onStopRequired sets update to false, which skips all file work
                // and ends with onUpdateCancel instead of onFinishEnd.
                if (params.getListener().onStopRequired()) {
                    log.info("ejecutando los comandos de parada de la aplicacion");
                    CommandExecService.executeMultipleCommands(params.getStopCommands());
                    try {
                        // The five-second pause gives the stopped processes time to release their
                        // files before they are deleted.
                        TimeUnit.SECONDS.sleep(5);
                    } catch (Exception ignored) {

                    }
                } else {
                    update = false;
                }
            }
            if (update) {
                listener.checkStop();
                success = updateFiles(params, latestVersions);
                if (success) {
                    List<File> updatedFiles = latestVersions.stream().map(version -> new File(params.getDir(), version.getPath())).toList();
                    params.onUpdateSuccess(updatedFiles);
                }
            }

        } catch (Exception e) {
            log.error(e);
        } finally {
            if (update && !success && params.isBackup()) {
                listener.onRestoreStart();
                restoreFiles(params, latestVersions);
                listener.onRestoreEnd();
            }
            listener.onFinishStart();
            // restoreFile already deletes each backup it copied back intact; this step removes
            // what remains, along with the temp folder.
            if (params.isBackup()) {
                deleteBackupFiles(params, latestVersions);
            }

            if (update && success) {
                params.updateConfigFile(latestVersion);
                log.info("actualizado a la ultima version: {}", latestVersion);
            }

            if (update && requiresRestart && (params.getStartCommands() != null) && !params.getStartCommands().isEmpty()) {
                CommandExecService.executeMultipleCommands(params.getStartCommands());
            }

            if (update) {
                UpdateRegistryVersion.updateVersion(latestVersion.getName(), latestVersion.getVersion());
            }

            if (update) {
                listener.onFinishEnd(success);
            } else {
                listener.onUpdateCancel();
            }
        }
    }

    /**
     * Deletes each backed-up file, then the backup folder and the temp folder, and only logs any
     * failure. When the backup folder does not exist, nothing is deleted, not even the temp
     * folder.
     */
    private void deleteBackupFiles(UpdateParams params, List<FileVersion> latestVersions) {
        File backupDir = params.backupDir();
        if (backupDir.exists()) {
            try {
                for (FileVersion version : latestVersions) {
                    File backupFile = new File(backupDir, version.getPath());
                    if (backupFile.exists() && !FileUtils.deleteQuietly(backupFile)) {
                        log.error("no se pudo eliminar archivo de backup: " + backupFile);
                    }
                }
                if (backupDir.exists() && !FileUtils.deleteQuietly(backupDir)) {
                    log.error("no se pudo eliminar la carpeta de backup: " + backupDir);
                }
                if (params.getTmpDir().exists() && !FileUtils.deleteQuietly(params.getTmpDir())) {
                    log.error("no se pudo eliminar la carpeta temporal: " + params.getTmpDir());
                }
            } catch (Exception e) {
                log.error(e);
            }
        }
    }

    /**
     * Filters are matched as substrings of the file name only, not of its path; for example, the
     * filter ".jar" matches lib/app.jar. The first match returns true.
     */
    private boolean requiresRestart(UpdateParams params, List<FileVersion> latestVersions) {
        List<String> restartRequiredFilters = params.getRestartRequiredFilters();
        if (restartRequiredFilters != null && !restartRequiredFilters.isEmpty()) {
            for (FileVersion version : latestVersions) {
                for (String filter : restartRequiredFilters) {
                    if (new File(version.getPath()).getName().contains(filter)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * A file is restored when it is missing, was already replaced, or has an error recorded; files
     * the update never reached keep their current content.
     */
    private void restoreFiles(UpdateParams params, List<FileVersion> latestVersions) {
        File backupDir = params.backupDir();
        if (backupDir.exists()) {
            try {
                for (FileVersion version : latestVersions) {
                    File appFile = new File(params.getDir(), version.getPath());
                    boolean restoreFile = !appFile.exists() || version.isUpdated() || (version.getError() != null);
                    if (restoreFile) {
                        restoreFile(params, backupDir, version, appFile);
                    }
                }
            } catch (Exception e) {
                log.error(e);
                params.onRestoreFilesError(e);
            }
        }

    }

    /**
     * Copies the backup over the app file, keeping its attributes. When the copy throws,
     * onRestoreFileError decides whether to retry, and each retry is a recursive call that
     * consults the listener again if it fails.
     */
    private boolean restoreFile(UpdateParams params, File backupDir, FileVersion version, File appFile) {
        try {
            File backupFile = new File(backupDir, version.getPath());
            log.info("restaurando archivo {} en {}", backupFile.getCanonicalPath(), appFile.getCanonicalFile());
            Files.copy(
                    backupFile.toPath(),
                    appFile.toPath(),
                    StandardCopyOption.COPY_ATTRIBUTES,
                    StandardCopyOption.REPLACE_EXISTING);
            // True only when the copy exists, has the backup's length, and the backup was then
            // deleted, so an unverified copy keeps its backup.
            return appFile.exists() && (appFile.length() == backupFile.length()) && Files.deleteIfExists(backupFile.toPath());
        } catch (Exception e) {
            while (params.onRestoreFileError(appFile, e)) {
                if (restoreFile(params, backupDir, version, appFile)) {
                    break;
                }
            }
        }
        return false;
    }

    /**
     * First removes every existing listed file, then writes each one in turn. A refusal from
     * onUpdateFileError sets stop, which ends the pass. Errors outside the per-file loop go to
     * onUpdateFilesError, which may start a whole new pass. The result is true only when no stop
     * happened.
     */
    private boolean updateFiles(UpdateParams params, List<FileVersion> latestVersions) throws Exception {
        boolean stop;
        try {
            stop = deleteUpdateFiles(params, latestVersions);
            if (!stop) {
                for (FileVersion version : latestVersions) {
                    if (stop) {
                        break;
                    }
                    File appFile = new File(params.getDir(), version.getPath());

                    // Repeats the same file until it is marked updated or the listener refuses
                    // another attempt.
                    do {
                        try {
                            params.getListener().checkStop();
                            params.onUpdateFileStart(version);
                            params.getListener().checkStop();
                            boolean updateFile = updateFile(params, version, appFile);
                            if (!updateFile) {
                                throw new Exception("ERR_UPDATE_FILE:" + appFile);
                            }
                            params.getListener().checkStop();
                            params.onUpdateFile(version);
                            version.setUpdated(updateFile);
                        } catch (InterruptedException e) {
                            throw e;
                        } catch (Exception e) {
                            version.setError(e);
                            log.error("error al actualizar el archivo " + appFile, e);
                            if (!params.onUpdateFileError(version, e)) {
                                stop = true;
                            }
                        }
                    } while (!stop && !version.isUpdated());
                }
            }
            if (!stop) {
                deleteEmptyDirs(params, latestVersions);
            }
        } catch (InterruptedException e) {
            throw e;
        } catch (Exception e) {
            boolean ok = false;
            // Loops while the listener asks for a retry and the new pass still fails; ok ends true
            // only when a retry pass returns true.
            while ((ok = params.onUpdateFilesError(e)) && !(ok = updateFiles(params, latestVersions))) {
            }
            if (!ok) {
                throw e;
            } else {
                return true;
            }
        }

        return !stop;
    }

    /**
     * For each file, walks up through its parent folders deleting empty ones, and stops at the
     * first non-empty folder. The walk also ends once the next parent is the application folder.
     * For example, for dir/a/b/x.txt it checks b and then a, and stops before dir.
     */
    private void deleteEmptyDirs(UpdateParams params, List<FileVersion> latestVersions) throws IOException, InterruptedException {
        for (FileVersion version : latestVersions) {
            File appFile = new File(params.getDir(), version.getPath());

            File parent = appFile;
            params.getListener().checkStop();
            do {
                parent = parent.getParentFile();
                if ((parent != null) && parent.exists()) {
                    String[] files = parent.list();
                    if ((files == null) || (files.length == 0)) {
                        FileUtils.deleteQuietly(parent);
                    } else {
                        break;
                    }
                }

            } while ((parent != null)
                    && (parent.getParentFile() != null)
                    && !parent.getParentFile().getCanonicalPath().equals(params.getDir().getCanonicalPath()));
        }
    }

    /**
     * ADD and UPDATE truncate and rewrite appFile from the download client. DELETE removes the
     * file, and any other action counts as success. A download failure is retried while
     * onUpdateFileError agrees; otherwise a RuntimeException is thrown.
     */
    private boolean updateFile(UpdateParams params, FileVersion version, File appFile) throws IOException, InterruptedException {
        if ((version.getAction() == FileAction.ADD) || (version.getAction() == FileAction.UPDATE)) {
            params.getListener().checkStop();
            appFile.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(appFile)) {
                downloadFileClient.downloadFileVersion(version, out);
                // The length check catches incomplete downloads: 900 bytes written against a
                // declared size of 1000 returns false.
                return appFile.exists() && (appFile.length() == version.getSize());
            } catch (Exception e) {
                while (params.onUpdateFileError(version, e)) {
                    if (updateFile(params, version, appFile)) {
                        return true;
                    }
                }
                throw new RuntimeException("ERR_UPDATE_FILE:" + appFile);
            }
        } else if (version.getAction() == FileAction.DELETE) {
            // en el caso de eliminacion ya se hizo con anteridad
            return deleteAppFile(params, appFile, version); // not going to write
        }
        return true;
    }

    /**
     * Clearing every existing target first means a later failure leaves files missing, which
     * restoreFiles treats as a reason to restore. An IOException is recorded on the version. stop
     * is set only in the loop condition, so the returned value comes from the last
     * onDeleteFileError answer consulted, or false when none was.
     */
    private boolean deleteUpdateFiles(UpdateParams params, List<FileVersion> latestVersions) throws IOException, InterruptedException {
        boolean stop = false;
        for (FileVersion version : latestVersions) {
            File appFile = new File(params.getDir(), version.getPath());
            boolean deleted = !appFile.exists();
            do {
                params.getListener().checkStop();
                try {
                    if (!deleted) {
                        deleted = deleteAppFile(params, appFile, version);
                    }
                } catch (InterruptedException e) {
                    throw e;
                } catch (IOException e) {
                    version.setError(e);
                    log.error("error eliminando archivo " + appFile, e);
                }
            } while (!deleted && !(stop = !params.onDeleteFileError(appFile, version)));
        }
        return stop;
    }

    /**
     * Copies each existing target into the backup folder under the same relative path, replacing
     * any older backup; files that do not exist yet get no backup.
     */
    private void backupUpdateFiles(UpdateParams params, List<FileVersion> latestVersions) throws IOException {
        for (FileVersion version : latestVersions) {
            File appFile = new File(params.getDir(), version.getPath());
            if (appFile.exists()) {
                File backup = params.backupDir();
                File backupFile = new File(backup, version.getPath());
                Files.deleteIfExists(backupFile.toPath());
                backupFile.getParentFile().mkdirs();
                log.info("backing up file {} to backup: {}", appFile, backupFile);
                Files.copy(appFile.toPath(), backupFile.toPath(), StandardCopyOption.COPY_ATTRIBUTES, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * A file named anf-elevate.exe first has its running process force-ended with taskkill,
     * because Windows does not allow deleting a running executable. Deletion is retried while
     * onDeleteFileError agrees and stops early when checkStop returns true. The result is whether
     * the file is gone.
     */
    private boolean deleteAppFile(UpdateParams params, File appFile, FileVersion version) throws IOException, InterruptedException {
        log.info("trying to delete file: " + appFile);

        if (appFile.getName().equals("anf-elevate.exe")) {
            try {
                Runtime.getRuntime().exec("taskkill /F /IM \"anf-elevate.exe\"");
            } catch (Exception e) {
                log.error("no se pudo terminar el proceso anf-elevate.exe", e);
            }
        }

        while (appFile.exists() && !Files.deleteIfExists(appFile.toPath())) {
            if (params.getListener().checkStop()) break;
            if (!params.onDeleteFileError(appFile, version)) {
                break;
            }
        }
        return !appFile.exists();
    }

}
