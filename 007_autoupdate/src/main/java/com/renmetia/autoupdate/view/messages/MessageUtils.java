/*
 * Shows modal JavaFX dialogs (confirmation, information, error, single choice and text input)
 * owned by a given stage, so each blocks until the user closes it. Every dialog gets the same
 * look: no window decoration, a thin black border, the caller's text as header, and button
 * captions looked up through Texts. The confirmation, information and error helpers return the
 * pressed ButtonType, while the choice and input helpers return the Optional result of the dialog
 * as it stands.
 */
package com.renmetia.autoupdate.view.messages;

import com.renmetia.autoupdate.text.Texts;

import java.util.List;
import java.util.Optional;

import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.TextInputDialog;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class MessageUtils {

	/**
	 * Relabels the standard OK and CANCEL buttons as yes and no, so callers still compare the
	 * result against ButtonType.OK and ButtonType.CANCEL. If the dialog yields no result,
	 * ButtonType.NO is returned, which matches neither of those buttons.
	 */
	public static ButtonType showConfirmMsg(Stage primaryStage,String header) {
		Alert alert = new Alert(AlertType.CONFIRMATION);
		
		// Decoration has to be set before the dialog is first shown, and showAndWait below is that
		// first showing.
		alert.initStyle(StageStyle.UNDECORATED);
		alert.getDialogPane().setStyle("-fx-border-color: black;-fx-border-width: 1.0;");
		// Owning the dialog makes it modal to primaryStage and keeps it above that window.
		alert.initOwner(primaryStage);
		alert.setHeaderText(header);
		// The cast relies on the dialog pane creating a Button node for each ButtonType it holds.
		Button btOk =(Button)alert.getDialogPane().lookupButton( ButtonType.OK );
		btOk.setText(Texts.getText("yes"));
		Button btCancel =(Button)alert.getDialogPane().lookupButton( ButtonType.CANCEL );
		btCancel.setText(Texts.getText("no"));
		Optional<ButtonType> result=alert.showAndWait();
		return result.orElse(ButtonType.NO);

	}

	public static void showConfirmMesg(StackPane root, String string) {
		
	}

	
	/**
	 * An information alert has only an OK button, which is relabelled here; CANCEL stands in when
	 * the dialog returns no result.
	 */
	public static ButtonType showInfoMsg(Stage primaryStage,String header) {
		Alert alert = new Alert(AlertType.INFORMATION);
		
		alert.initStyle(StageStyle.UNDECORATED);
		alert.getDialogPane().setStyle("-fx-border-color: black;-fx-border-width: 1.0;");
		alert.initOwner(primaryStage);
		alert.setHeaderText(header);
		Button btOk =(Button)alert.getDialogPane().lookupButton( ButtonType.OK );
		btOk.setText(Texts.getText("accept"));
		Optional<ButtonType> result=alert.showAndWait();
		return result.orElse(ButtonType.CANCEL);

	}
	
	/**
	 * Same layout as showInfoMsg with an error icon, and CANCEL is the fallback when there is no
	 * result.
	 */
	public static ButtonType showErrorMsg(Stage primaryStage,String header) {
		Alert alert = new Alert(AlertType.ERROR);
		
		alert.initStyle(StageStyle.UNDECORATED);
		alert.getDialogPane().setStyle("-fx-border-color: black;-fx-border-width: 1.0;");
		alert.initOwner(primaryStage);
		alert.setHeaderText(header);
		Button btOk =(Button)alert.getDialogPane().lookupButton( ButtonType.OK );
		btOk.setText(Texts.getText("accept"));
		Optional<ButtonType> result=alert.showAndWait();
		return result.orElse(ButtonType.CANCEL);

	}

	/**
	 * Returns the chosen string only when the user confirms with OK; otherwise the Optional is
	 * empty.
	 */
	public static Optional<String> showChoiceMsg(Stage primaryStage,String header,List<String> choices,int select) {
		// select is used as the initial item only when it indexes the list, so three choices with
		// select 5 open the dialog with nothing selected.
		ChoiceDialog<String> dialog = new ChoiceDialog<>(!choices.isEmpty() && select < choices.size() ? 
				choices.get(select) : null, choices);
		
		dialog.initStyle(StageStyle.UNDECORATED);
		dialog.getDialogPane().setStyle("-fx-border-color: black;-fx-border-width: 1.0;");
		dialog.initOwner(primaryStage);
		dialog.setHeaderText(header);

		Button btOk =(Button)dialog.getDialogPane().lookupButton( ButtonType.OK );
		btOk.setText(Texts.getText("accept"));
		Button btCancel =(Button)dialog.getDialogPane().lookupButton( ButtonType.CANCEL );
		btCancel.setText(Texts.getText("cancel"));
		Optional<String> result=dialog.showAndWait();
		return result;
	}
	
	/**
	 * defaultVal fills the text field at the start; the Optional holds the field's text on OK and
	 * is empty on cancel.
	 */
	public static Optional<String> showInputTextMsg(Stage primaryStage,String header,String defaultVal) {
		TextInputDialog dialog = new TextInputDialog(defaultVal);
		
		dialog.initStyle(StageStyle.UNDECORATED);
		dialog.getDialogPane().setStyle("-fx-border-color: black;-fx-border-width: 1.0;");
		dialog.initOwner(primaryStage);
		dialog.setHeaderText(header);
		Button btOk =(Button)dialog.getDialogPane().lookupButton( ButtonType.OK );
		btOk.setText(Texts.getText("accept"));
		Button btCancel =(Button)dialog.getDialogPane().lookupButton( ButtonType.CANCEL );
		btCancel.setText(Texts.getText("cancel"));
		Optional<String> result=dialog.showAndWait();
		return result;
	}

}
