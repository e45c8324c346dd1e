/*
 * Declares the callbacks of an update run: start and end events for backup, restore and finish,
 * per-file progress, and error hooks. The error hooks return a boolean that UpdateParams passes
 * back to its callers. checkStop is the only method declaring a checked exception,
 * InterruptedException.
 */
package com.renmetia.autoupdate.model;

import com.renmetia.autoupdate.client.model.FileVersion;

import java.io.File;
import java.util.List;

public interface UpdateProgressListener {

    void onUpdateFile(FileVersion appFile);

    boolean onDeleteFileError(File appFile, FileVersion version);

    boolean onUpdateFileError(FileVersion appFile, Exception e);

    boolean onUpdateFilesError(Exception e);

    boolean onRestoreFileError(File appFile, Exception e);

    boolean onRestoreFilesError(Exception e);

    void onUpdateStart(List<FileVersion> latestVersions);

    void onUpdateSuccess(List<File> updatedFiles);

    void onUpdateFileStart(FileVersion fv);

    void onBackupStart();

    void onBackupEnd();

    void onRestoreStart();

    void onRestoreEnd();

    void onFinishStart();

    void onFinishEnd(boolean success);

    boolean onStopRequired();

    void onUpdateCancel();

    boolean checkStop() throws InterruptedException;
}
