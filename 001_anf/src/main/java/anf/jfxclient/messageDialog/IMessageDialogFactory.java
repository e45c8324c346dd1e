/*
 * Contract for showing the client's modal dialogs, implemented by MessageDialogFactoryImpl. Alerts
 * return nothing, the choice dialog returns the picked CertCreatorSmartCardData, and the password
 * prompts return a DialogReturn. The implementation looks up key parameters in message bundles and
 * shows unknown keys as given.
 */
package anf.jfxclient.messageDialog;

import anf.jfxclient.models.CertCreatorSmartCardData;

import java.util.List;
import java.util.Map;

import javafx.scene.control.Alert;

public interface IMessageDialogFactory {

  void generateAlertMessage(String infoMessageKey, String headerMessageKey, Alert.AlertType alertType);

  public void generateAlertSuccessMessage(String infoMessageKey, String headerMessageKey);

  /**
   * links takes one map per hyperlink, and the implementation reads the keys linkText and link
   * from each map.
   */
  public void generateAlertSuccessMessageWithLinks(String infoMessageKey, String headerMessageKey, Map<String, String>... links);

  public CertCreatorSmartCardData generateChoiceDialog(String headerMessageKey, String buttonOKText, String buttonCancelText, List<CertCreatorSmartCardData> dialogData);

  public DialogReturn generatePasswordDialog(String headerMessageKey, String descriptionMessageKey, String buttonOKText, String buttonCancelText);

  /**
   * validateEquals makes the implementation refuse OK until both entries are equal.
   */
  public DialogReturn generateDoublePasswordDialog(String headerMessageKey, String descriptionMessageKey, String firstPromText, String secondPromText, String buttonOKText, String buttonCancelText, boolean validateEquals);
}
