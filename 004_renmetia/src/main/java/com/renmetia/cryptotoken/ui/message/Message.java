/*
 * Contract for content that draws itself into a given JavaFX StackPane.
 */
package com.renmetia.cryptotoken.ui.message;

import javafx.scene.layout.StackPane;

public interface Message {

	public void showMessage(StackPane parentContainer);

}
