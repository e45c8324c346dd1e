/*
 * Reads, merges and writes the updater's properties file. fromConfigFile accepts a file or folder,
 * fills an UpdateParams with values and defaults, and writes a generated app id back to the file
 * when none was present. updateConfigFile merges new values into the file's current contents,
 * while newConfigFile writes a complete default set. All reads and writes use UTF-8 and go through
 * load and save.
 */
package com.renmetia.autoupdate;

import com.renmetia.autoupdate.client.model.AppVersion;
import com.renmetia.autoupdate.model.UpdateParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Factory para crear los parametros de actualizacion (UpdateParams) a traves
 * del archivo de configuracion (update.cfg)
 */
public interface UpdateParamsFactory {
    static final Logger log = LogManager.getLogger(UpdateParamsFactory.class);

    /**
     * Base temp folder under which fromConfigFile creates a unique working folder for each update.
     */
    static final File updateTmpDir = new File(System.getProperty("java.io.tmpdir"), "autoupdate");

    public static UpdateParams fromConfigFile(File configFile) throws IOException {
        // A folder argument is resolved to the update.cfg inside it.
        if (configFile.exists() && configFile.isDirectory()) {
            configFile = new File(configFile, "update.cfg");
        }
        if (!configFile.exists()) {
            throw new FileNotFoundException("config file no existe: " + configFile);
        }
        boolean newAppId = false;
        Properties conf = load(configFile);
        UpdateParams params = new UpdateParams(conf);
        params.setConfigFile(configFile.getCanonicalFile());

        String appId = conf.getProperty("app.id");
        // A missing or empty app.id is replaced by a random UUID, which is saved back at the end
        // of this method.
        if (appId == null || appId.isEmpty()) {
            appId = UUID.randomUUID().toString();
            newAppId = true;
        }
        params.setAppId(appId);
        params.setServiceUrl(conf.getProperty("service.url"));
        try {
            // parseInt rejects null too, so a missing or non-numeric service.timeout falls back to
            // 30000.
            params.setServiceTimeout(Integer.parseInt(conf.getProperty("service.timeout")));
        } catch (NumberFormatException e) {
            params.setServiceTimeout(30000);
        }

        String appName = conf.getProperty("app.name");
        // An empty app.name is accepted; only an absent key fails.
        if (appName == null) {
            throw new RuntimeException("ERR_NO_APP_NAME");
        }
        params.setAppName(appName);

        String appVersion = conf.getProperty("app.version");
        if (appVersion == null) {
            throw new RuntimeException("ERR_NO_APP_VERSION");
        }
        params.setVersion(appVersion);
        params.setDir(configFile.getAbsoluteFile().getParentFile().getCanonicalFile());

        // Example: app Demo version 1.2 gives <tmp>/autoupdate/Demo - 1.2/<random UUID>, a new
        // folder on every call.
        params.setTmpDir(new File(new File(updateTmpDir, appName + " - " + appVersion), UUID.randomUUID().toString()));
        // Boolean.valueOf returns true only for "true" in any case, so any other value turns
        // backup off.
        params.setBackup(Boolean.valueOf(conf.getProperty("backup", "true")));

        String ignored = conf.getProperty("ignore.files", "update.cfg,logs/**");
        // Entries are split on commas without trimming, so spaces around a name stay part of it.
        params.setIgnored(ignored.split(","));

        // The new id is written only after every required key has been checked, so a config that
        // fails validation is left unchanged.
        if (newAppId) {
            params.updateConfigFile(new AppVersion(appId, appName, appVersion, "", true));
        }

        return params;
    }

    /**
     * Reads with a UTF-8 reader instead of the ISO-8859-1 that Properties uses for byte streams.
     */
    static Properties load(File configFile) throws IOException {
        Properties conf = new Properties();

        try (FileReader reader = new FileReader(configFile, StandardCharsets.UTF_8)) {
            conf.load(reader);
        }
        return conf;
    }

    /**
     * Actualizar el archivo de configuracion
     * 
     * @param configFile
     * @param conf
     * @throws IOException
     */
    static void updateConfigFile(File configFile, Properties conf) throws IOException {
        Properties current = load(configFile);
        // Keys in conf overwrite the file's values and keys found only in the file are kept;
        // getProperty gives null for non-String values, which are skipped.
        conf.keySet().forEach(key -> {
            String value = conf.getProperty(key.toString());
            if (value != null) {
                current.setProperty(key.toString(), value);
            }
        });
        // The whole file is rewritten, so comments and ordering in the original are lost.
        save(configFile, current);
    }

    /**
     * Crear un nuevo archivo de configuracion con las propiedades para la
     * actualizacion automatica
     * 
     * @param app        the app info
     * @param configFile
     * @throws IOException
     */
    static void newConfigFile(final String url, final AppVersion app, File configFile) throws IOException {
        // Values match the defaults fromConfigFile applies; Properties rejects null values, so url
        // and the app fields must be non-null.
        Properties conf = new Properties();
        conf.setProperty("app.id", app.getAppId());
        conf.setProperty("app.name", app.getName());
        conf.setProperty("app.version", app.getVersion());
        conf.setProperty("backup", "true");
        conf.setProperty("ignore.files", "update.cfg,logs/**");
        conf.setProperty("service.url", url);
        conf.setProperty("service.timeout", "30000");
        UpdateParams params = new UpdateParams(conf);
        params.setConfigFile(configFile.getCanonicalFile());
        save(configFile, conf);
    }

    static void save(File configFile, Properties conf) throws IOException {
        try (FileWriter writer = new FileWriter(configFile, StandardCharsets.UTF_8)) {
            // store writes a date comment line even when no comment text is given, and replaces
            // the file's previous contents.
            conf.store(writer, null);
        }
    }
}
