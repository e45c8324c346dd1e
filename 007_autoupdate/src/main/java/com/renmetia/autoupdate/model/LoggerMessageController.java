/*
 * Implements MessageController with no user interface by writing every message to log4j. The
 * confirm variants log at warn level and always return true, so callers treat each prompt as
 * accepted.
 */
package com.renmetia.autoupdate.model;

import javafx.scene.control.Alert;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LoggerMessageController implements MessageController {

    private static final Logger log = LogManager.getLogger(LoggerMessageController.class);

    @Override
    public void showMessage(String message) {
        log.info(message);
    }

    @Override
    public void showErrorMessage(String message, Throwable error) {
        // Logged at error level together with the throwable's stack trace.
        log.error(message, error);
    }

    @Override
    public boolean showConfirmMessage(String message, Alert.AlertType type) {
        log.warn("{}: {}", type.name(), message);
        return true;
    }

    @Override
    public boolean showConfirmMessage(String message, Throwable error, Alert.AlertType type) {
        log.warn(type.name() + message, error);
        return true;
    }
}
