/*
 * Checks whether a newer release exists and reports the answer to the calling process through the
 * exit code: 0 when an update is available, 2 when the app is current, 1 when the server returns
 * no version for the app, and -1 on any failure. It first configures TLS and reads UpdateParams
 * from the given config file. It then asks the server for the app's last version and runs
 * NextUpdateValidator with the "force" and "init" flags taken from the arguments. Finally it
 * compares the two versions with NormalizeVersion.
 */
package com.renmetia.autoupdate;

import com.renmetia.autoupdate.client.ClientFactory;
import com.renmetia.autoupdate.client.model.AppVersion;
import com.renmetia.autoupdate.client.model.NormalizeVersion;
import com.renmetia.autoupdate.model.UpdateParams;
import com.renmetia.autoupdate.services.NextUpdateValidator;
import com.renmetia.trust.certs.TrustFactory;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AutoupdateCheck {

    private static final Logger log = LogManager.getLogger(AutoupdateCheck.class);

    public static void checkUpdate(File path, String[] args) {
        try {
            new TrustFactory(true).configureTLS();
            UpdateParams params = UpdateParamsFactory.fromConfigFile(path);
            String url = params.getServiceUrl("http://localhost:8000");
            int timeout = params.getServiceTimeout();
            ClientFactory clientFactory = new ClientFactory(url, timeout);
            AppVersion lastVersion = clientFactory.getLastVersionClient().lastVersion(params.getAppId());
            // System.exit does not return normally, so this check keeps the code below from
            // dereferencing a null lastVersion.
            if (lastVersion == null || lastVersion.getAppId() == null) {
                log.warn("last version of app {} not found", params.getAppId());
                System.exit(1);
            }
            log.info("last app version: {} and current: {}", lastVersion, params.getVersion());

            // Flags are matched against whole arguments, so "force" must be passed as its own
            // argument and not as part of another one.
            List<String> argList = Arrays.asList(args);
            NextUpdateValidator.validateNextUpdate(params, lastVersion, argList.contains("force"), argList.contains("init"));

            // A true result is treated as an available update and ends the process with 0; false
            // ends it with 2.
            boolean requiresUpdate = NormalizeVersion.validate(lastVersion.getVersion(), params.getVersion());
            if (requiresUpdate) {
                log.info("hay una nueva version disponible");
                System.exit(0);
            } else {
                log.info("la app esta actualizada");
                System.exit(2);
            }
        } catch (Throwable e) {
            log.error("error checkUpdate", e);
            System.exit(-1);
        }

    }
}
