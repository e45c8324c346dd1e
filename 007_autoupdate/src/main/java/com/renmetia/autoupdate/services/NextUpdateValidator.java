/*
 * Decides whether an update may proceed, based on the next.update policy in the configuration. It
 * returns normally to allow the update. To refuse, it throws an Exception whose message is an
 * error code, some with a detail after a colon.
 */
package com.renmetia.autoupdate.services;

import com.renmetia.autoupdate.client.model.AppVersion;
import com.renmetia.autoupdate.client.model.NormalizeVersion;
import com.renmetia.autoupdate.model.UpdateParams;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public interface NextUpdateValidator {
    Logger log = LogManager.getLogger(NextUpdateValidator.class);

    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    static void validateNextUpdate(UpdateParams params, AppVersion lastVersion, boolean forced, boolean sessionInit) throws Exception {
        Properties conf = params.getConf();
        // A forced update skips every check, including the "never" policy.
        if(forced)
            return;

        String nextUpdate = conf.getProperty("next.update");
        // When next.update is absent, the update is allowed.
        if(nextUpdate!=null) {
            switch(nextUpdate) {
                case "always" : break;
                case "never": throw new Exception("ERR_NEVER_UPDATE");
                case "session-start":
                    if(!sessionInit)
                        throw new Exception("ERR_UPDATE_ON_SESSION_START");
                    break;
                case "date" :
                    // The value must match "yyyy-MM-dd HH:mm". A missing or malformed value makes
                    // parse throw. The update is refused while the parsed moment is still later
                    // than now.
                    String nextUpdateDate = conf.getProperty("next.update.date");
                    Date date = dateFormat.parse(nextUpdateDate);

                    if(date.after(new Date()))
                        throw new Exception("ERR_NO_UPDATE_UNTIL_DATE:" + nextUpdateDate);
                    break;
                case "next-update" :
                    // The update is refused when NormalizeVersion.validate returns false for the
                    // latest version and the next.update.skip value.
                    String skip = conf.getProperty("next.update.skip");
                    if (!NormalizeVersion.validate(lastVersion.getVersion(), skip))
                        throw new Exception("ERR_SKIP_VERSION:" + lastVersion.getVersion());
                break;
                // An unknown policy is only logged, and the update goes ahead.
                default:
                    log.warn("Unexpected next.update value: {}", nextUpdate);
            }
        }
    }
}
