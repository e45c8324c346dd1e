/*
 * Runs an update without a user interface. The constructor builds an AutoupdateConfigurer from
 * args[1], which loads the config and queries the server. execute then compares the server's last
 * version with the configured one and either applies the update or exits with code 2. Progress is
 * reported to the log through a DefaultProgressListener that wraps a LoggerMessageController.
 */
package com.renmetia.autoupdate;

import com.renmetia.autoupdate.client.model.NormalizeVersion;
import com.renmetia.autoupdate.model.DefaultProgressListener;
import com.renmetia.autoupdate.model.LoggerMessageController;
import com.renmetia.autoupdate.model.UpdateParams;
import com.renmetia.autoupdate.services.ChekFileWriteService;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AutoupdateCmdApplication {
    private static final Logger log = LogManager.getLogger(AutoupdateCmdApplication.class);
    private AutoupdateConfigurer configurer;

    public AutoupdateCmdApplication(String[] args) {
        try {
            // args[1] must be the config file path; a missing argument or any configurer failure
            // ends the process with -1.
            this.configurer = new AutoupdateConfigurer(args[1]);
        } catch (Exception e) {
            log.error("update config error", e);
            System.exit(-1);
        }
    }

    public void execute() {
        if (NormalizeVersion.validate(configurer.getLastVersion().getVersion(), configurer.getParams().getVersion())) {
            update();
        } else {
            log.info("there is no updates available");
            System.exit(2);
        }
    }

    private void update() {
        File dir = configurer.getParams().getConfigFile().getParentFile();
        // Exit code 3 signals that the config file's directory is not writable, and this check
        // runs before any file is touched.
        if (!ChekFileWriteService.checkWritePermission(dir)) {
            System.exit(3);
        }

        UpdateParams params = configurer.getParams();
        // The listener has to be set here because AutoupdateController reads it from this same
        // params object during update.
        params.setListener(new DefaultProgressListener(new LoggerMessageController()));
        params.getListener().onUpdateStart(configurer.getLatestVersions());

        try {
            configurer.getUpdateController().update(configurer.getLatestVersions());
        } catch (Exception e) {
            log.error("update error", e);
            System.exit(-1);
        }
    }
}
