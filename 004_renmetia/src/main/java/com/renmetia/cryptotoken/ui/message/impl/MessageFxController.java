/*
 * Shows modal JavaFX dialogs from a caller thread and blocks until the user closes them: confirm,
 * info, error, choice, text input and password input. Each public method queues its dialog on the
 * JavaFX application thread with Platform.runLater and stores the answer in an AtomicReference. It
 * then releases a CountDownLatch of one that the caller awaits, so the returned value is the one
 * the dialog produced. Button captions come from Confis.get() keys. Each dialog is owned by the
 * stored stage only when that stage exists and is showing.
 */
package com.renmetia.cryptotoken.ui.message.impl;

import com.renmetia.cryptotoken.config.Confis;
import com.renmetia.cryptotoken.ui.message.MessageController;
import com.renmetia.cryptotoken.ui.message.MessageResult;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.Dialog;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

@SuppressWarnings("restriction")
public class MessageFxController implements MessageController {

	/**
	 * Optional owner window. It stays null after the no-argument constructor, and dialogs then
	 * open without an owner.
	 */
	private Stage stage;

	public MessageFxController() {
	}
	
	public MessageFxController(Stage stage) {
		this.stage = stage;
	}

	@Override
	public MessageResult showConfirmMessage(Object message, String title) {
		// CANCEL is what the caller receives if its wait is interrupted before the dialog has
		// answered.
		AtomicReference<MessageResult> ref = new AtomicReference<>(MessageResult.CANCEL);
		CountDownLatch latch = new CountDownLatch(1);
		// The caller must not be the JavaFX application thread. The queued runnable only runs on
		// that thread, so the latch would never be released while that thread waits on it.
		Platform.runLater(() -> {
			Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
			alert.initStyle(StageStyle.UNDECORATED);
			alert.getDialogPane().setStyle("-fx-border-color: black;-fx-border-width: 1.0;");
			// The alert is owned by the stage only if the stage exists and is visible; otherwise
			// it stands alone.
			if (stage != null && stage.isShowing())
				alert.initOwner(stage);
			alert.setTitle(title);
			alert.setHeaderText(message.toString());
			// A CONFIRMATION alert carries OK and CANCEL buttons, and only their captions change
			// to yes/no. A "yes" click therefore comes back from translateResult as
			// MessageResult.OK, not YES.
			Button btOk = (Button) alert.getDialogPane().lookupButton(ButtonType.OK);
			btOk.setText(Confis.get().getString("yes"));
			Button btCancel = (Button) alert.getDialogPane().lookupButton(ButtonType.CANCEL);
			btCancel.setText(Confis.get().getString("no"));

			Optional<ButtonType> result = alert.showAndWait();

			ref.set(translateResult(result));
			latch.countDown();
		});
		try {
			// Blocks until the runnable counts down. On interrupt, the stack trace is printed and
			// ref's current value is returned.
			latch.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return ref.get();
	}

	/**
	 * Maps the pressed ButtonType by identity onto MessageResult, and any other button type falls
	 * back to CANCEL. It calls get() directly, so it relies on the Optional holding a value.
	 */
	private MessageResult translateResult(Optional<ButtonType> result) {
		MessageResult resultType = MessageResult.CANCEL;
		ButtonType buttonType = result.get();
		if (buttonType == ButtonType.OK) {
			resultType = MessageResult.OK;			
		} else if (buttonType == ButtonType.CANCEL) {
			resultType = MessageResult.CANCEL;
		} else if (buttonType == ButtonType.YES) {
			resultType = MessageResult.YES;
		} else if (buttonType == ButtonType.NO) {
			resultType = MessageResult.NO;
		}
		
		return resultType;
	}


	@Override
	public MessageResult showInfoMessage(Object message, String title) {
		// Same runLater, latch and reference pattern as the confirm dialog, with a single OK
		// button captioned from the "accept" key.
		AtomicReference<MessageResult> ref = new AtomicReference<>(MessageResult.CANCEL);
		CountDownLatch latch = new CountDownLatch(1);
		Platform.runLater(() -> {
			Alert alert = new Alert(Alert.AlertType.INFORMATION);
			alert.initStyle(StageStyle.UNDECORATED);
			alert.getDialogPane().setStyle("-fx-border-color: black;-fx-border-width: 1.0;");
			if (stage != null && stage.isShowing())
				alert.initOwner(stage);
			alert.setTitle(title);
			alert.setHeaderText(message.toString());
			Button btOk = (Button) alert.getDialogPane().lookupButton(ButtonType.OK);
			btOk.setText(Confis.get().getString("accept"));

			Optional<ButtonType> result = alert.showAndWait();

			ref.set(translateResult(result));
			latch.countDown();
		});
		try {
			latch.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return ref.get();
	}

	@Override
	public MessageResult showErrorMessage(Object message, String title) {
		// Identical flow to showInfoMessage except for the ERROR alert type.
		AtomicReference<MessageResult> ref = new AtomicReference<>(MessageResult.CANCEL);
		CountDownLatch latch = new CountDownLatch(1);
		Platform.runLater(() -> {
			Alert alert = new Alert(Alert.AlertType.ERROR);
			alert.initStyle(StageStyle.UNDECORATED);
			alert.getDialogPane().setStyle("-fx-border-color: black;-fx-border-width: 1.0;");
			if (stage != null && stage.isShowing())
				alert.initOwner(stage);
			alert.setHeaderText(message.toString());
			alert.setTitle(title);
			Button btOk = (Button) alert.getDialogPane().lookupButton(ButtonType.OK);
			btOk.setText(Confis.get().getString("accept"));

			Optional<ButtonType> result = alert.showAndWait();

			ref.set(translateResult(result));
			latch.countDown();
		});
		try {
			latch.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return ref.get();
	}

	/**
	 * Returns the chosen string, or null when the dialog is cancelled or the wait is interrupted.
	 */
	public String showChoiceMsg(String header, List<String> choices, int select) {
		AtomicReference<String> ref = new AtomicReference<>(null);
		CountDownLatch latch = new CountDownLatch(1);
		Platform.runLater(() -> {
			// The default choice is set only when the list is non-empty and select is below its
			// size. For example, select 2 with three choices preselects the third, while select 3
			// leaves no default.
			ChoiceDialog<String> dialog = new ChoiceDialog<>((!choices.isEmpty() && select < choices.size()) ? choices.get(select) : null, choices);
			dialog.initStyle(StageStyle.UNDECORATED);
			dialog.getDialogPane().setStyle("-fx-border-color: black;-fx-border-width: 1.0;");
			if (stage != null && stage.isShowing())
				dialog.initOwner(stage);
			dialog.setHeaderText(header);
			Button btOk = (Button) dialog.getDialogPane().lookupButton(ButtonType.OK);
			btOk.setText(Confis.get().getString("accept"));
			
			Button btCancel = (Button) dialog.getDialogPane().lookupButton(ButtonType.CANCEL);
			btCancel.setText(Confis.get().getString("cancel"));			
			Optional<String> result = dialog.showAndWait();
			// Cancelling yields an empty Optional, which becomes null here.
			ref.set(result.orElse(null));
			latch.countDown();
		});
		try {
			latch.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return ref.get();		
	}

	/**
	 * Prefills the field with defaultValue and returns the entered text, or null on cancel or
	 * interrupt.
	 */
	public String showInputTextMsg(String header, String defaultValue) {
		AtomicReference<String> ref = new AtomicReference<>(null);
		CountDownLatch latch = new CountDownLatch(1);
		Platform.runLater(() -> {
			TextInputDialog dialog = new TextInputDialog(defaultValue);
			dialog.initStyle(StageStyle.UNDECORATED);
			dialog.getDialogPane().setStyle("-fx-border-color: black;-fx-border-width: 1.0;");
			if (stage != null && stage.isShowing())
				dialog.initOwner(stage);
			dialog.setHeaderText(header);
			Button btOk = (Button) dialog.getDialogPane().lookupButton(ButtonType.OK);
			btOk.setText(Confis.get().getString("accept"));
			Button btCancel = (Button) dialog.getDialogPane().lookupButton(ButtonType.CANCEL);
			btCancel.setText(Confis.get().getString("cancel"));			
			Optional<String> result = dialog.showAndWait();
			ref.set(result.orElse(null));
			latch.countDown();
		});
		try {
			latch.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return ref.get();		
		
	}

	/**
	 * Builds a custom dialog holding a single PasswordField and returns its text on accept, or
	 * null otherwise.
	 */
	public String showPasswordTextMsg(String header, String defaultValue) {
		AtomicReference<String> ref = new AtomicReference<>(null);
		CountDownLatch latch = new CountDownLatch(1);
		Platform.runLater(() -> {
			// Create the custom dialog.
			Dialog<String> dialog = new Dialog<>();
			dialog.initStyle(StageStyle.UNDECORATED);
			dialog.getDialogPane().setStyle("-fx-border-color: black;-fx-border-width: 1.0;");
			if (stage != null && stage.isShowing())
				dialog.initOwner(stage);

			dialog.setHeaderText(header);
			// Set the icon (must be included in the project).
			Image image = new Image(MessageFxController.class.getClassLoader().getResourceAsStream("images/login-icon.jpg"));
			ImageView view = new ImageView(image);
			dialog.setGraphic(view);

			// Set the button types.
			ButtonType btAccept = new ButtonType(Confis.get().getString("accept"), ButtonBar.ButtonData.OK_DONE);
			ButtonType btCancel = new ButtonType(Confis.get().getString("cancel"), ButtonBar.ButtonData.CANCEL_CLOSE);
			dialog.getDialogPane().getButtonTypes().addAll(btAccept, btCancel);

			// Create the password field.
			GridPane grid = new GridPane();
			grid.setHgap(10);
			grid.setVgap(10);
			// Insets are in top, right, bottom, left order, giving 150 pixels of right padding.
			grid.setPadding(new Insets(20, 150, 10, 10));

			PasswordField password = new PasswordField();
			password.setPromptText("Password");

			grid.add(password, 1, 1);

			// Enable/Disable login button depending on whether a password was entered.
			Node loginButton = dialog.getDialogPane().lookupButton(btAccept);
			// Accept starts disabled, and the listener enables it once the trimmed text is
			// non-empty. Spaces alone keep it disabled, yet "a " is returned untrimmed.
			loginButton.setDisable(true);

			password.textProperty().addListener((observable, oldValue, newValue) -> {
				loginButton.setDisable(newValue.trim().isEmpty());
			});

			dialog.getDialogPane().setContent(grid);

			// Request focus on the password field by default.
			Platform.runLater(() -> password.requestFocus());

			// Return the entered password when the accept button is clicked.
			dialog.setResultConverter(dialogButton -> {
				// Only the accept instance yields the field text. Cancel or closing yields null,
				// which showAndWait turns into an empty Optional.
				if (dialogButton == btAccept) {
					return password.getText();
				}
				return null;
			});

			Optional<String> result = dialog.showAndWait();
			ref.set(result.orElse(null));
			latch.countDown();
		});
		try {
			latch.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return ref.get();
	}

	/**
	 * Launches JavaFX and hands the primary stage to a controller as owner. It shows an error from
	 * a new thread so the blocking call stays off the JavaFX thread, and "OK" is printed only
	 * after that dialog closes.
	 */
	public static class Test extends Application {
		static MessageFxController controller;

		@Override
		public void start(Stage stage) throws Exception {
			controller = new MessageFxController(stage);
			new Thread(() -> {
				controller.showErrorMessage("Hello", "title");
				System.out.println("OK");
			}).start();
			
		}

		public static void main(String[] args) {
			launch(args);
		}
	}

}
