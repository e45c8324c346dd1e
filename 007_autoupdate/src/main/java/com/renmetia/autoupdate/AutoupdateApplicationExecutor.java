/*
 * Chooses how an update run is presented: when args[0] contains "silent" it runs
 * AutoupdateCmdApplication headlessly, and otherwise it launches the JavaFX
 * AutoupdateVisualApplication with the same arguments.
 */
package com.renmetia.autoupdate;

import javafx.application.Application;

public class AutoupdateApplicationExecutor {

    private AutoupdateApplicationExecutor() {}

    public static void executeUpdateApplication(String[] args) {
        var isSilent = args.length > 0 && args[0] != null && args[0].contains("silent");
        if (isSilent) {
            var app = new AutoupdateCmdApplication(args);
            app.execute();
        } else {
            Application.launch(AutoupdateVisualApplication.class, args);
        }
    }
}
