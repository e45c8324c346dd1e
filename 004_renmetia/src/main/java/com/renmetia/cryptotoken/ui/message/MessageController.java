/*
 * Shows info, error and confirm dialogs and reports the pressed button as a MessageResult. Two
 * static factories return either the Swing implementation or a JavaFX one that uses the given
 * stage as owner.
 */
package com.renmetia.cryptotoken.ui.message;

import com.renmetia.cryptotoken.ui.message.impl.MessageFxController;
import com.renmetia.cryptotoken.ui.message.impl.MessageSwingController;

import javafx.stage.Stage;

public interface MessageController {
	public MessageResult showInfoMessage(Object message, String title);

	public MessageResult showErrorMessage(Object message, String title);

	public MessageResult showConfirmMessage(Object message, String title);

	public static MessageController swingController() {
		return new MessageSwingController(); 
	}

	public static MessageController javafxController(Stage parent) {
		return new MessageFxController(parent);
	}

	
}
