/*
 * Shows notification popups that stack upward from the bottom of the primary screen's visual area
 * and slide in and out horizontally. A single shared instance keeps two structures: the list of
 * visible notifications, whose last entry sets the Y position of the next popup, and a map from
 * each notification to its animation Timeline. generatePopupNotification builds the pane, places
 * and shows the popup, and then addAnimation starts a 10.5 second timeline. The timeline's finish
 * handler hides the popup and drops it from both structures, and the close button jumps the
 * timeline ahead to its hide phase.
 */
package anf.jfxclient.popupNotification;

import com.jfoenix.controls.JFXButton;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;
import de.jensd.fx.glyphs.materialdesignicons.MaterialDesignIconView;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.geometry.Rectangle2D;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.stage.Popup;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.util.Duration;

public class PopupNotificationFactory implements IPopupNotificationFactory {
	
	private static final PopupNotificationFactory popupNotificationFactory = new PopupNotificationFactory();
	
	/**
	 * Captured once, when the shared instance is created.
	 */
	private final Rectangle2D primaryScreenBounds = Screen.getPrimary().getVisualBounds();
	
	private final Duration startDuration = Duration.ZERO;
	private final Duration endDuration = Duration.millis(500);
	
	private List<PopupNotification> popups = new LinkedList<PopupNotification>();
	private Map<PopupNotification, Timeline> timelines = new HashMap<PopupNotification, Timeline>();
	
	public static PopupNotificationFactory getPopupNotificationFactory() {
		return popupNotificationFactory;
	}
	
	@Override
	public void generateSuccessPopupNotification(String headerMessageKey, String infoMessageKey, Stage stage) {
		// CHECK_CIRCLE and EXCLAMATION_CIRCLE are FontAwesome glyph names passed through to
		// generateFontAwesomeIconView.
		generatePopupNotification(headerMessageKey, infoMessageKey, stage, "CHECK_CIRCLE");
	}
	
	@Override
	public void generateInformationPopupNotification(String headerMessageKey, String infoMessageKey, Stage stage) {
		generatePopupNotification(headerMessageKey, infoMessageKey, stage, "EXCLAMATION_CIRCLE");
	}
	
	private void generatePopupNotification(String headerMessageKey, String infoMessageKey, Stage stage, String iconText) {
		Popup popup = new Popup();
		popup.setAutoFix(true);
		
		AnchorPane popupNotification = generatePopupNotificationPane();
		
		PopupNotification notification = new PopupNotification(popup, popupNotification);
		
		Label title = generateLabel(headerMessageKey, "Open Sans Semibold", 18, 50, 11);	
		
		Label textContet = generateLabel(infoMessageKey, "Open Sans", 14, 49, 44);
		
		FontAwesomeIconView icon = generateFontAwesomeIconView(iconText);
		
		JFXButton closeButton = generateCloseButton(notification);
		
		popupNotification.getChildren().addAll(title, textContet, icon, closeButton);
		
		popup.getContent().add(popupNotification);
		popup.setWidth(popupNotification.getWidth());
		popup.setHeight(popupNotification.getHeight());
		
		if(popups.isEmpty()){
			popup.setY(primaryScreenBounds.getMinY() + primaryScreenBounds.getHeight() - popupNotification.getHeight());
		} else {
			// Each new popup goes above the most recent one with a 15 pixel gap. If that popup is
			// at Y 900 with height 110, the new Y is 900 - 110 - 15 = 775.
			popup.setY(popups.get(popups.size() - 1).getPopup().getY() - popups.get(popups.size() - 1).getPopup().getHeight() - 15 );			
		}
		
		// Starts at the right edge of the visual bounds. setAutoFix(true) lets JavaFX shift the
		// window to keep it on screen.
		popup.setX(primaryScreenBounds.getMinX() + primaryScreenBounds.getWidth());
		
		popups.add(notification);
		
		popup.show(stage);
		
		addAnimation(notification);
		
	}

	private void addAnimation(PopupNotification notification) {
		// Starting animation point
		KeyValue startKeyValue = new KeyValue(notification.getWritableXProperty(), primaryScreenBounds.getMinX() + primaryScreenBounds.getWidth());
		KeyFrame startKeyFrame = new KeyFrame(startDuration, startKeyValue);
				
		// Ending animation point
		KeyValue endKeyValue = new KeyValue(notification.getWritableXProperty(), primaryScreenBounds.getMinX() + primaryScreenBounds.getWidth() - notification.getPopup().getWidth());
		KeyFrame endKeyFrame = new KeyFrame(endDuration, endKeyValue);
		
		// Stay
		KeyValue endKeyValue2 = new KeyValue(notification.getWritableXProperty(), primaryScreenBounds.getMinX() + primaryScreenBounds.getWidth() - notification.getPopup().getWidth());
		KeyFrame endKeyFrame2 = new KeyFrame(Duration.millis(10000), endKeyValue2);
		
		// Hide
		KeyValue hideKeyValue = new KeyValue(notification.getWritableXProperty(), primaryScreenBounds.getMinX() + primaryScreenBounds.getWidth());
		KeyFrame hideKeyFrame = new KeyFrame(Duration.millis(10500), hideKeyValue);
		
		// Key frames: at 0 ms X is at the right edge, and by 500 ms it has moved left by the popup
		// width. It holds that value until 10000 ms and returns to the right edge at 10500 ms.
		Timeline mainTimeline = new Timeline(startKeyFrame, endKeyFrame, endKeyFrame2, hideKeyFrame);
		timelines.put(notification, mainTimeline);
		
		// Cleanup is posted with Platform.runLater. Removing from popups here covers timelines
		// that end on their own; a notification already removed by closePopup is simply not found
		// again.
		mainTimeline.setOnFinished(e -> Platform.runLater(() -> {
			notification.getPopup().hide();
			popups.remove(notification);
			timelines.remove(notification);
		}));
		
		mainTimeline.play();
	}

	private AnchorPane generatePopupNotificationPane() {
		AnchorPane popupNotification = new AnchorPane();
		popupNotification.setPrefHeight(110.0);
		popupNotification.setPrefWidth(405.0);
		popupNotification.setStyle("-fx-background-color: #e50a55;");
		return popupNotification;
	}

	private JFXButton generateCloseButton(PopupNotification notification) {
		JFXButton closeButton = new JFXButton();
		// 368 places the button near the right side of the 405-pixel-wide pane.
		closeButton.setLayoutX(368.0);
		closeButton.setLayoutY(10.0);
		MaterialDesignIconView closeButtonIcon = new MaterialDesignIconView();
		closeButtonIcon.setFill(Color.WHITE);
		closeButtonIcon.setGlyphName("CLOSE");
		closeButtonIcon.setSize("16");
		closeButton.setGraphic(closeButtonIcon);
		closeButton.setFocusTraversable(false);
		closeButton.setOnAction(event -> {
			closePopup(notification);
			event.consume();
		});
		return closeButton;
	}
	
	private void closePopup(PopupNotification notification) {
		// Removing the entry first means popups created during the slide-out stack against the
		// remaining ones, not against this closing popup.
		popups.remove(notification);
		// Skip to the hide phase of the animation
		Timeline timeline = timelines.get(notification);
		if (timeline != null) {
			// 10000 ms is where the hold frame ends, so only the 500 ms slide back to the right
			// edge plays before the finish handler hides the popup.
			timeline.jumpTo(Duration.millis(10000));
		}
	}

	private FontAwesomeIconView generateFontAwesomeIconView(String glyphName) {
		FontAwesomeIconView icon = new FontAwesomeIconView();
		icon.setLayoutX(14.0);
		icon.setLayoutY(35.0);
		icon.setSize("30");
		icon.setGlyphName(glyphName);
		icon.setFill(Color.WHITE);
		return icon;
	}
	
	private Label generateLabel(String headerMesageKey, String fontFamily, int fontSize, int layoutX, int layoutY) {
		Label title = new Label(headerMesageKey);
		title.setWrapText(true);
		// Wrapping with a maximum width of 340 lets long text break across lines inside the pane.
		// The caller's coordinates position the label.
		title.setMaxWidth(340);
		title.setTextFill(Color.WHITE);
		title.setFont(Font.font(fontFamily, fontSize));
		title.setLayoutX(layoutX);
		title.setLayoutY(layoutY);
		return title;
	}
}
