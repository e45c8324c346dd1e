/*
 * Implements Message with an empty showMessage, so nothing is added to the container.
 */
package com.renmetia.cryptotoken.ui.message.impl;

import com.renmetia.cryptotoken.ui.message.Message;

import javafx.scene.layout.StackPane;

public class InformationMessage implements Message {


	@Override
	public void showMessage(StackPane parentContainer) {
	}

}
