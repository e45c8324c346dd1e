/*
 * Declares plain, error and confirm messages. The confirm methods return an answer and take an
 * AlertType, with an optional throwable.
 */
package com.renmetia.autoupdate.model;

import javafx.scene.control.Alert;

public interface MessageController {

    void showMessage(String message);

    void showErrorMessage(String message, Throwable error);
    
    boolean showConfirmMessage(String message, Alert.AlertType type);
    
    boolean showConfirmMessage(String message, Throwable error, Alert.AlertType type);
}
