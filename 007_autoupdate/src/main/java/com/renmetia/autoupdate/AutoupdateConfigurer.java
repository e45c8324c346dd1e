/*
 * Gathers everything an update run needs, and does all of it inside the constructor. It loads
 * UpdateParams from the config file and queries the server for the app's last version and for the
 * files newer than the configured version. It copies any restart filters and stop or start
 * commands from that version's JSON config into the params, then builds the AutoupdateController
 * with a download client. The getters hand these results to callers such as
 * AutoupdateCmdApplication. The setters replace stored values without redoing any server query.
 */
package com.renmetia.autoupdate;

import com.renmetia.autoupdate.client.ClientFactory;
import com.renmetia.autoupdate.client.DownloadFileVersionClient;
import com.renmetia.autoupdate.client.model.AppVersion;
import com.renmetia.autoupdate.client.model.FileVersion;
import com.renmetia.autoupdate.model.AppConfigJson;
import com.renmetia.autoupdate.model.UpdateParams;
import com.renmetia.oauth.json.JSONFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import javafx.application.Platform;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AutoupdateConfigurer {

    private static final Logger log = LogManager.getLogger(AutoupdateConfigurer.class);
    private AutoupdateController updateController;
    private UpdateParams params;
    private AppVersion lastVersion;
    private List<FileVersion> latestVersions;

    public AutoupdateConfigurer(String configPath) throws IOException {
        // The path is the config file itself, not a folder, and a missing file fails early with
        // FileNotFoundException.
        File configFile = new File(configPath);
        if (!configFile.exists()) {
            throw new FileNotFoundException("el archivo de config no existe: " + configFile);
        }
        params = UpdateParamsFactory.fromConfigFile(configFile);
        String url = params.getServiceUrl("http://localhost:8000");
        int timeout = params.getServiceTimeout();
        ClientFactory clientFactory = new ClientFactory(url, timeout);

        // A missing app id only logs a warning, and the server queries below still run with a null
        // id.
        if (params.getAppId() == null) {
            log.warn("app.id not found in file {}/update.cfg", configFile);
        }

        lastVersion = clientFactory.getLastVersionClient().lastVersion(params.getAppId());
        // When the server knows no version, the JavaFX platform and the JVM are both stopped with
        // exit code 0, so construction does not complete.
        if (lastVersion == null || lastVersion.getAppId() == null) {
            log.warn("last version of app {} not found", params.getAppId());
            Platform.exit();
            System.exit(0);
        }
        // The list may be null; it is only logged when present and is stored as received.
        latestVersions = clientFactory.getLatestVersionClient().latestVersions(params.getAppId(), params.getVersion());

        if (latestVersions != null) {
            log.info("number of files to update: {}", latestVersions.size());
            for (FileVersion fv : latestVersions) {
                log.info("file to update: {} app: {}", fv.getPath(), fv.getApp());
            }
        }

        var jsonConfig = lastVersion.getConfig();
        if (jsonConfig != null) {
            log.info("config:\n{}", jsonConfig);
            AppConfigJson config = JSONFactory.buildObject(jsonConfig, "config", AppConfigJson.class);
            // Each setting replaces the params value only when the server sent a non-empty list,
            // so an empty or absent list keeps the config file's value.
            if (config.getRestartFilters() != null && !config.getRestartFilters().isEmpty()) {
                params.setRestartRequiredFilters(config.getRestartFilters());
            }

            if (config.getStopCommands() != null && !config.getStopCommands().isEmpty()) {
                params.setStopCommands(config.getStopCommands());
            }

            if (config.getStartCommands() != null && !config.getStartCommands().isEmpty()) {
                params.setStartCommands(config.getStartCommands());
            }
        }

        DownloadFileVersionClient downloadFileClient = clientFactory.getDownloadFileClient();
        // The controller shares this params object, so later changes to it, such as setting the
        // listener, are visible to the update.
        updateController = new AutoupdateController(downloadFileClient, params);
    }

    public AutoupdateController getUpdateController() {
        return updateController;
    }

    public void setUpdateController(AutoupdateController updateController) {
        this.updateController = updateController;
    }

    public UpdateParams getParams() {
        return params;
    }

    public void setParams(UpdateParams params) {
        this.params = params;
    }

    public AppVersion getLastVersion() {
        return lastVersion;
    }

    public void setLastVersion(AppVersion lastVersion) {
        this.lastVersion = lastVersion;
    }

    public List<FileVersion> getLatestVersions() {
        return latestVersions;
    }

    public void setLatestVersions(List<FileVersion> latestVersions) {
        this.latestVersions = latestVersions;
    }
}
