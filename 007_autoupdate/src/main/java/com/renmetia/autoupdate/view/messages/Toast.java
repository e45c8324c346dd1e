/*
 * Shows a short, self-closing message label in a popup over the window that holds a given control.
 * The popup is centered horizontally on that window and placed lower than its middle, and a
 * one-shot timeline hides it after a delay that grows with the message length, then runs an
 * optional callback.
 */
package com.renmetia.autoupdate.view.messages;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.stage.Popup;
import javafx.stage.Stage;
import javafx.util.Duration;

public class Toast {
    static String enabledBtnStyle = "-fx-background-radius: 15pt;"
            + " -fx-border-radius: 15;"
            + " -fx-border-color: transparent;"
            + " -fx-background-color: #ececec;"
            + " -fx-text-fill: white";

   private Toast(){}

  /**
   * The label takes its style from the popup class in popup.css, loaded from the classpath root,
   * and is padded with two spaces on each side.
   */
  private static Popup createPopup(final String message) {
    Popup popup = new Popup();
    // Auto-fix moves the popup back inside the screen if the computed position would push it off
    // the screen.
    popup.setAutoFix(true);
    Label label = new Label(message);
    label.getStylesheets().add(Toast.class.getClassLoader().getResource("popup.css").toExternalForm());
    label.getStyleClass().add("popup");
    label.setText("  " + label.getText() + "  ");
    popup.getContent().add(label);
    return popup;
  }

  public static void show(final String message, final Control control) {
    show(message,control,() -> {});
  }
  
  public static void show(final String message, final Control control,Runnable onFinish) {

	Stage stage = (Stage) control.getScene().getWindow();
	Popup popup = createPopup(message);
	// Position is set once the popup is shown because its width and height are only known after
	// layout. The popup center sits at height/1.2 of the window, so in a 600 px tall stage it is
	// 500 px from the top.
	popup.setOnShown(e -> {
		popup.setX(stage.getX() + stage.getWidth()/2 - popup.getWidth()/2);
		popup.setY(stage.getY() + stage.getHeight()/1.2 - popup.getHeight()/2);
	});
    
	popup.show(stage);
    
	// The popup stays up 50 ms per character, so a 20-character message closes after 1000 ms; an
	// empty message gives zero delay.
	Timeline timeline = new Timeline(new KeyFrame(
			Duration.millis(message.length()*50),
					e->{popup.hide();if(onFinish!=null)onFinish.run();}

			));
    timeline.play();
  }
}
