package anf.jfxclient.popupNotification;

import javafx.beans.value.WritableValue;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Popup;

/**
 * Object used to save the information we need to enable the popup notification functionality.
 * We need to save the next information:
 * 		- Popup: Object used as container to save the notification pane.
 * 		- popupNotification: The pane that contains the header, icon, content and close button of the notification.
 * 		- writableXProperty: Used to modify the x layout of the notification pane during its animation.
 *
 */
public class PopupNotification {
	
	
	private Popup popup;
	private AnchorPane popupNotification;
	
	/**
	 * Adapts the pane's layoutX so a Timeline KeyValue can animate it. It reads the field on each
	 * call, so setPopupNotification redirects the animation.
	 */
	private WritableValue<Double> writableXProperty = new WritableValue<Double>() {
		
		@Override
		public Double getValue() {
			return popupNotification.getLayoutX();
		}
		
		@Override
		public void setValue(Double value) {
			popupNotification.setLayoutX(value);			
		}
	};

	/**
	 * The pane is expected to already be the content of the popup.
	 */
	public PopupNotification(Popup popup, AnchorPane popupNotification) {
		super();
		this.popup = popup;
		this.popupNotification = popupNotification;
	}

	public Popup getPopup() {
		return popup;
	}

	public void setPopup(Popup popup) {
		this.popup = popup;
	}

	public AnchorPane getPopupNotification() {
		return popupNotification;
	}

	public void setPopupNotification(AnchorPane popupNotification) {
		this.popupNotification = popupNotification;
	}

	public WritableValue<Double> getWritableXProperty() {
		return writableXProperty;
	}	
}
