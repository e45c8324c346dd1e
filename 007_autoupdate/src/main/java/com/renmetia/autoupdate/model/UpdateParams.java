/*
 * Carries the settings of one update run: app identity and version, target and temporary folders,
 * service address and timeout, backup flag, ignored files and command lists. Progress events go to
 * an optional UpdateProgressListener. Notification hooks do nothing without a listener, while
 * error hooks return the listener's decision or, with no listener, throw a RuntimeException. It
 * also rewrites the properties config file in place, merging new keys into the existing lines and
 * writing them back sorted.
 */
package com.renmetia.autoupdate.model;

import com.renmetia.autoupdate.client.model.AppVersion;
import com.renmetia.autoupdate.client.model.FileVersion;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

public class UpdateParams {
    private String appId;
    private String appName;
    private String version;
    private File dir;
    private File tmpDir;
    /**
     * Properties given at construction; updateConfigFile works from its argument, not from this
     * field.
     */
    private Properties conf;
    private File configFile;
    private boolean backup = true;
    private UpdateProgressListener listener;
    private String[] ignored;
    private List<String> stopCommands;
    private List<String> startCommands;
    private List<String> restartRequiredFilters;
    private String serviceUrl;
    /**
     * 30 * 1000 = 30000, kept until setServiceTimeout replaces it.
     */
    private int serviceTimeout = 30 * 1000;

    public UpdateParams(Properties conf) {
        this.conf = conf;
    }

    public Properties getConf() {
        return conf;
    }

    public int getServiceTimeout() {
        return serviceTimeout;
    }

    public void setServiceTimeout(int serviceTimeout) {
        this.serviceTimeout = serviceTimeout;
    }

    public String getServiceUrl() {
        return serviceUrl;
    }

    public void setServiceUrl(String serviceUrl) {
        this.serviceUrl = serviceUrl;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public List<String> getStopCommands() {
        return stopCommands;
    }

    public void setStopCommands(List<String> stopCommands) {
        this.stopCommands = stopCommands;
    }

    public List<String> getStartCommands() {
        return startCommands;
    }

    public void setStartCommands(List<String> startCommands) {
        this.startCommands = startCommands;
    }

    public List<String> getRestartRequiredFilters() {
        return restartRequiredFilters;
    }

    public void setRestartRequiredFilters(List<String> restartRequiredFilters) {
        this.restartRequiredFilters 
        = restartRequiredFilters;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public boolean isBackup() {
        return backup;
    }

    public void setBackup(boolean backup) {
        this.backup = backup;
    }

    public UpdateProgressListener getListener() {
        return listener;
    }

    public void setListener(UpdateProgressListener listener) {
        this.listener = listener;
    }

    public String getVersion() {
        return version;
    }
    
    public void setVersion(String version) {
        this.version = version;
    }
    
    public File getDir() {
        return dir;
    }
    
    public void setDir(File dir) {
        this.dir = dir;
    }

    /**
     * When a folder is set, each call creates it and any missing parents, ignoring the mkdirs
     * result. Null is returned when no folder was set.
     */
    public File getTmpDir() {
        if (tmpDir != null) {
            tmpDir.mkdirs();
        }
        return tmpDir;
    }

    public void setTmpDir(File tmpDir) {
        this.tmpDir = tmpDir;
    }

    /**
     * Goes through getTmpDir, so both folders are created when mkdirs succeeds. With no temporary
     * folder, File treats the null parent as absent and backup resolves against the working
     * directory.
     */
    public File backupDir() {
        File backupDir = new File(getTmpDir(), "backup");
        backupDir.mkdirs();
        return backupDir;
    }

    /**
     * With a listener, its answer is returned. Without one, a RuntimeException naming the file is
     * thrown instead. The other error hooks follow the same rule.
     */
    public boolean onDeleteFileError(File appFile, FileVersion version) {
        if (listener != null) {
            return listener.onDeleteFileError(appFile, version);
        }
        throw new RuntimeException("ERR_FILE_DELETE:" + appFile);
    }

    public boolean onUpdateFileError(FileVersion fv, Exception e) {
        if (listener != null) {
            return listener.onUpdateFileError(fv, e);
        }
        throw new RuntimeException("ERR_UPDATE_DELETE:" + fv, e);
    }

    public boolean onUpdateFilesError(Exception e) {
        if (listener != null) {
            return listener.onUpdateFilesError(e);
        }
        throw new RuntimeException("ERR_UPDATE_FILES", e);
    }
    
    public boolean onRestoreFileError(File appFile, Exception e) {
        if (listener != null) {
            return listener.onRestoreFileError(appFile, e);
        }
        throw new RuntimeException("ERR_RESTORE_FILE:" + appFile, e);
    }

    public boolean onRestoreFilesError(Exception e) {
        if (listener != null) {
            return listener.onRestoreFilesError(e);
        }
        throw new RuntimeException("ERR_RESTORE_FILES", e);
    }

    /**
     * Progress hooks, unlike the error hooks, silently do nothing without a listener.
     */
    public void onUpdateFile(FileVersion fv) {
        if (listener != null) {
            listener.onUpdateFile(fv);
        }
    }
    
    public void onUpdateStart(List<FileVersion> latestVersions) {
        if (listener != null) {
            listener.onUpdateStart(latestVersions);
        }
    }

    public void onUpdateSuccess(List<File> updatedFiles) {
        if (listener != null) {
            listener.onUpdateSuccess(updatedFiles);
        }
    }

    public void onUpdateFileStart(FileVersion fv) {
        if (listener != null) {
            listener.onUpdateFileStart(fv);
        }
    }

    public void setIgnored(String[] ignored) {
        this.ignored = ignored;
    }

    public String[] getIgnored() {
        return ignored;
    }

    public void setConfigFile(File configFile) {
        this.configFile = configFile;
    }

    public File getConfigFile() {
        return configFile;
    }

    /**
     * Sets app.id, app.name and app.version from the AppVersion, plus next.update=always, then
     * merges them into the existing file.
     */
    public void updateConfigFile(AppVersion app) throws IOException {
        Properties conf = new Properties();
        conf.setProperty("app.id", app.getAppId());
        conf.setProperty("app.name", app.getName());
        conf.setProperty("app.version", app.getVersion());
        conf.setProperty("next.update", "always");

        updateConfigFile(conf);
    }

    /**
     * Joins with commas, so [a.jar, b.txt] becomes ignore.files=a.jar,b.txt. An empty list writes
     * ignore.files= with no value.
     */
    public void updateConfigFile(List<String> ignored) throws IOException {
        Properties conf = new Properties();
        conf.setProperty("ignore.files", String.join(",", ignored));
        updateConfigFile(conf);
    }

    /**
     * Nothing is written when the config file does not exist, so this merge never creates it.
     * Example: foo=bar and app.version=1.0, merged with app.version=2.0 and next.update=always,
     * become app.version=2.0, foo=bar, next.update=always.
     */
    public void updateConfigFile(Properties conf) throws IOException {
        if (configFile.exists()) {
            List<String> lines = new ArrayList<>();

            Set<String> added = new TreeSet<>();

            try (FileReader reader = new FileReader(configFile);
                BufferedReader read = new BufferedReader(reader)) {
                // Each line is trimmed. When its first = follows at least one character, the key
                // is looked up, and a key found in conf gets its value replaced and is recorded in
                // added. Blank lines keep their text, and duplicate key lines are each replaced.
                lines = read.lines().map(line -> {
                    line = line.trim();

                    int index = line.indexOf("=");

                    if (index > 0) {
                        String key = line.substring(0, index).trim();

                        String value = conf.getProperty(key);

                        if (value != null) {
                            line = key + "=" + value;
                            added.add(key);
                        }
                    }
                    return line;
                }).toList();
            }

            // Keys of conf not seen in the file are appended as key=value. A key without a String
            // value yields an empty string and is filtered out.
            List<String> notListed = conf.keySet().stream().filter(key -> !added.contains(key)).map(key -> {
                String value = conf.getProperty(key.toString());

                if (value != null) {
                    return key + "=" + value;
                }

                return "";
            }).filter(line -> !line.isEmpty()).toList();

            // toList returns an unmodifiable list, so it is copied before addAll.
            lines = new ArrayList<>(lines);

            if (!notListed.isEmpty()) {
                lines.addAll(notListed);
            }

            if (!lines.isEmpty()) {
                // Whole lines are sorted as strings, so the original order, including that of
                // blank or comment lines, is not kept.
                Collections.sort(lines);
                try (FileWriter writer = new FileWriter(configFile)) {
                    for (String line : lines) {
                        writer.append(line + "\n");
                    }
                }
            }
        }
    }

    /**
     * The default is stored on the first call while serviceUrl is null. Later calls return that
     * stored value even when given another default.
     */
    public String getServiceUrl(String defaultValue) {
        if (serviceUrl == null) {
            serviceUrl = defaultValue;
        }
        return serviceUrl;
    }

}
