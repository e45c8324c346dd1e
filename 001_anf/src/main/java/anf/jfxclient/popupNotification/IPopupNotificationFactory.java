package anf.jfxclient.popupNotification;

import javafx.stage.Stage;

/**
 * Shows transient popup notifications. The shown implementation displays the key arguments as
 * literal text.
 */
public interface IPopupNotificationFactory {
	
	/**
	 * Used to generate popup messages with success icon.
	 * 
	 * @param headerMessageKey	Message used as header of the popup message.
	 * @param infoMessageKey	Message used as content of the popup message.
	 * @param stage				Stage used as owner of the popup notification.
	 */
	void generateSuccessPopupNotification(String headerMessageKey, String infoMessageKey, Stage stage);
	
	/**
	 * Used to generate popup messages with informative icon.
	 * 
	 * @param headerMessageKey	Message used as header of the popup message.
	 * @param infoMessageKey	Message used as content of the popup message.
	 * @param stage				Stage used as owner of the popup notification.
	 */
	void generateInformationPopupNotification(String headerMessageKey, String infoMessageKey, Stage stage);
}
