/*
 * Runs an on-screen JavaFX keyboard for typing a password or PIN, then hands it to a pluggable
 * login step. FXML injection and initialize() build the keys through KeySetGenerator and wire each
 * one to edit the password field or trigger an action. After that, the caller must supply
 * setConfig, setStage and setOnClose before keys that use them are pressed. Accepting validates
 * the text and, in confirm mode, collects a second entry. It then runs KeyBoardBehaviour on a
 * single background thread behind a progress overlay, showing errors in a reusable message dialog.
 * The sound preference is stored in a properties file under the user's home directory.
 */
package com.renmetia.cryptotoken.ui.keyboard.controller;

import com.renmetia.cert.utils.CertUtils;
import com.renmetia.cryptotoken.log.Logger;
import com.renmetia.cryptotoken.tkmanager.dto.LoginResult;
import com.renmetia.cryptotoken.tkmanager.dto.PrivateKeyLogin;
import com.renmetia.cryptotoken.ui.keyboard.KeyBoardConfig;
import com.renmetia.cryptotoken.ui.keyboard.behaviour.KeyBoardBehaviour;
import com.renmetia.cryptotoken.ui.keyboard.keys.CharacterKey;
import com.renmetia.cryptotoken.ui.keyboard.keys.ExtendedKey;
import com.renmetia.cryptotoken.ui.keyboard.keys.KeyController;
import com.renmetia.cryptotoken.ui.keyboard.keys.KeySetGenerator;
import com.renmetia.cryptotoken.ui.keyboard.password.PasswordPolicy;
import com.renmetia.cryptotoken.ui.keyboard.password.PasswordValidation;
import com.renmetia.cryptotoken.utils.DatosPersonales;
import com.renmetia.utils.Sound;
import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXDialog;
import com.jfoenix.controls.JFXDialogLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.skin.TextFieldSkin;
import javafx.scene.effect.BlurType;
import javafx.scene.effect.DropShadow;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.stage.Stage;

/**
 * RESULT is the login result type produced by the KeyBoardBehaviour and exposed through
 * getResult(); this class also serves as the KeyController that KeySetGenerator calls back for
 * case and layout switching.
 */
public class KeyBoardController<RESULT> implements KeyController {

	private static final Logger log = Logger.getLogger(KeyBoardController.class);

	@FXML
	private StackPane stackPane;
	@FXML
	private GridPane grid;
	@FXML
	private GridPane keyGrid;
	@FXML
	private HBox topKeyBox;
	@FXML
	private HBox centerKeyBox;
	@FXML
	private HBox bottomKeyBox;
	@FXML
	private Label titleLabel;
	@FXML
	private VBox centerPanel;
	@FXML
	private Label centerText;
	@FXML
	private HBox actionsBox;
	@FXML
	private HBox pinBox;
	@FXML
	private HBox pinLeftBox;
	@FXML
	private Label passLabel;
	@FXML
	private PasswordField passwordField;
	@FXML
	private HBox pinRightBox;
	@FXML
	private Label mainTitleLabel;
	@FXML
	private HBox helpBox;
	@FXML
	private HBox soundBox;
	@FXML
	private HBox closeBox;
	@FXML
	private GridPane passwordBox;

	/**
	 * Created in initialize() with the injected boxes; it owns every key button, and this
	 * controller only attaches actions to them.
	 */
	private KeySetGenerator generator;

	/**
	 * Layout state read by initialize() and onSwitchCase(); the letter layout in lower case is
	 * shown first.
	 */
	private boolean letters = true;
	private boolean upperCase = false;
	private Stage stage;
	private KeyBoardConfig conf;
	private String cssUrl;
	{
		// The stylesheet must be on the classpath: getResource returns null otherwise, and the
		// next line throws while the controller is being constructed.
		URL resource = KeyBoardController.class.getClassLoader().getResource("com/renmetia/cryptotoken/ui/keyboard/css/keyboard.css");
		cssUrl = resource.toExternalForm();
	}
	/**
	 * Both are built lazily by createDialog() on the first showMessage() call and reused
	 * afterwards.
	 */
	JFXDialog dialog;
	Label messageText;

	/**
	 * Built lazily on the first help request; help stays null if help.fxml fails to load.
	 */
	JFXDialog helpDialog;
	JFXDialogLayout helpDialogLayout;
	HelpController help;

	/**
	 * One worker thread, so login attempts run off the JavaFX thread, one at a time, in the order
	 * they were accepted.
	 */
	private ExecutorService actionService = Executors.newSingleThreadExecutor();

	/**
	 * Read by the custom skin's maskText on every redraw of the password field.
	 */
	private boolean showPassword = false;

	private boolean playSound;

	/**
	 * Run by close() right after the stage close is posted.
	 */
	private Runnable onCLose;

	/**
	 * When null, the return key is disabled and its action falls back to setFirstPassword().
	 */
	private Consumer<Void> resetPasswordEventHandler;

	private KeyBoardBehaviour<RESULT> keyBoardBehaviour;

	private LoginResult<RESULT> result;
	private Sound sound;

	private StackPane progress;

	/**
	 * Creates the Sound once; if the constructor throws, sound stays null and the next call tries
	 * again.
	 */
	private Sound getSound() throws IOException {
		if (sound == null) {
			sound = new Sound("/sounds/tecladoTerminate.wav", true);
		}
		return sound;
	}

	@FXML
	private void initialize() {
		log.debug("keyboard instance " + this);
		grid.setDisable(false);
		stackPane.setStyle("-fx-background-color: rgba(238, 238, 238, 0.0); -fx-background-radius: 20;");
		centerPanel.setStyle("-fx-background-radius: 20 20 20 20;  -fx-border-color: transparent; -fx-border-radius: 20 20 20 20; -fx-background-color: rgba(255, 255, 255, 1.0); ");
		centerText.setStyle("-fx-border-color: transparent; -fx-border-radius: 20; -fx-background-color: rgba(255, 255, 255, 0.0); -fx-background-radius: 20pt;");
		centerText.setFont(Font.font(Font.getDefault().getFamily(), FontWeight.BOLD, FontPosture.REGULAR, 18));
		centerText.setTextFill(Color.BLACK);
		grid.setStyle("-fx-background-color: rgba(238, 238, 238, 1.0); -fx-background-radius: 20;");
		grid.setEffect(new DropShadow(BlurType.THREE_PASS_BOX, Color.GRAY, 10, 0, 0, 5));
		generator = new KeySetGenerator(this, topKeyBox, centerKeyBox, bottomKeyBox, actionsBox);
		if (letters) {
			generator.switchLetters(upperCase);
		} else {
			generator.switchNumbers();
		}
		generator.createPinSection(pinLeftBox, pinRightBox, pinBox);
		generator.createTopSection(soundBox, helpBox, closeBox);
		ExtendedKey lettersSwitcher = generator.getLettersSwitcher();
		// onSwitchCase() flips the case only while letters are shown, and the generator redraws
		// the letters in the returned case.
		lettersSwitcher.setAction((event) -> {
			generator.switchLetters(onSwitchCase());
		});
		ExtendedKey numSymbolsSwitcher = generator.getNumSymbolsSwitcher();
		numSymbolsSwitcher.setAction((event) -> {
			generator.switchNumbers();
		});
		// setStage() later replaces this action with one that closes without clearing the password
		// in conf.
		generator.getCloseKey().setAction((event) -> {
			conf.clearPassword();
			close();
		});
		generator.getLetterKeys().forEach((key) -> {
			key.setAction((event) -> addCharacter(key.getCharacter()));
		});
		generator.getLetterUpperCaseKeys().forEach((key) -> {
			key.setAction((event) -> addCharacter(key.getCharacter()));
		});
		generator.getNumberAndSymbolKeys().forEach((key) -> {
			key.setAction((event) -> addCharacter(key.getCharacter()));
		});
		generator.getSpace().setAction((event) -> addCharacter(' '));
		generator.getDeleteKey().setAction((event) -> backSpace());
		// Re-assigning the current text refreshes the field, so the toggled showPassword flag
		// takes effect through maskText.
		generator.getShowPinKey().setAction((event) -> {
			this.showPassword = !this.showPassword;
			passwordField.setText(passwordField.getText());
		});
		TextFieldSkin skin = new TextFieldSkin(passwordField) {

			// shows the plain text while showPassword is on
			@Override
			protected String maskText(String txt) {
				return showPassword ? txt : super.maskText(txt);
			}
		};
		// Enter on a physical keyboard accepts just like the on-screen action key; the log records
		// only key names, never the typed characters.
		passwordField.setOnKeyReleased(event -> {
			if (event.getCode() == KeyCode.ENTER) {
				onAcceptAction();
			}

			if (event.getText() != null && !event.getText().isEmpty()) {
				log.debug("keyboard released character key");
			} else {
				log.debug("keyboard released key: " + event.getCode().getName());
			}

		});
		passwordField.setSkin(skin);
		generator.getActionKey().setAction(event -> {
			log.info("accept button clicked");
			onAcceptAction();
		});
		generator.getReturnKey().setAction((event) -> {
			if (resetPasswordEventHandler != null) {
				resetPasswordEventHandler.accept(null);
			} else {
				setFirstPassword();
			}
		});
		generator.getHelpKey().setAction((event) -> {
			this.showHelpMessage(conf.getTextConf().getHelp());
		});
		passwordField.getStylesheets().add(cssUrl);
		passwordField.getStyleClass().add("password-field");
		passwordBox.getStylesheets().add(cssUrl);
		passwordBox.getStyleClass().add("password-box");
		mainTitleLabel.getStylesheets().add(cssUrl);
		mainTitleLabel.getStyleClass().add("main-title");
		titleLabel.getStylesheets().add(cssUrl);
		titleLabel.getStyleClass().add("title-label");
		// At this point the handler is always null; setResetPasswordEventHandler() re-evaluates
		// this later.
		generator.getReturnKey().getButton().setDisable(resetPasswordEventHandler == null);
		// Toggles, persists and dims the sound key to 25% opacity when sound is off.
		generator.getSoundKey().setAction((event) -> {
			playSound = !playSound;
			saveSoundConfig(playSound);
			generator.getSoundKey().getButton().setOpacity(playSound ? 1.0 : 0.25);
		});
		playSound = loadSoundConfig();
		generator.getSoundKey().getButton().setOpacity(playSound ? 1.0 : 0.25);
		// One progress overlay is created here and reused by every login attempt.
		progress = createProgressPane();
	}

	/**
	 * Removes the last character, e.g. "abc" becomes "ab"; an empty field is left as is.
	 */
	private void backSpace() {
		if (!passwordField.getText().isEmpty()) {
			passwordField.setText(passwordField.getText().substring(0, passwordField.getText().length() - 1));
		}
	}

	/**
	 * Always appends at the end of the text, wherever the caret is.
	 */
	private void addCharacter(char character) {
		passwordField.setText(passwordField.getText() + character);
	}

	/**
	 * Plays on its own thread so the login worker that calls this is not held up by playback.
	 */
	private void playAcceptSound() {
		if (playSound) {
			new Thread(() -> {
				try {
					getSound().playSound();
				} catch (IOException e) {
					log.error(e);
				}
			}, "sound window terminar").start();
		}
	}

	/**
	 * Reads the "sound" key from anf/sound.cfg in the user's home. A missing or unreadable file
	 * gives true. An existing file gives true only for the exact text "true", so "TRUE" or a
	 * missing key gives false.
	 */
	private boolean loadSoundConfig() {
		File dir = new File(System.getProperty("user.home"), "anf");
		File soundConfigFile = new File(dir, "sound.cfg");
		if (soundConfigFile.exists()) {
			Properties props = new Properties();
			try (FileInputStream in = new FileInputStream(soundConfigFile);) {
				props.load(in);
				String active = props.getProperty("sound");
				return (active != null) && active.equals("true");
			} catch (IOException e) {
				log.error(e);
				return true;
			}
		}
		return true;
	}

	/**
	 * Creates the directory if needed and rewrites the file with "true" or "false"; write errors
	 * are only logged, and true is returned in every case.
	 */
	private boolean saveSoundConfig(boolean playSound) {
		File dir = new File(System.getProperty("user.home"), "anf");
		File soundFile = new File(dir, "sound.cfg");
		dir.mkdirs();
		Properties props = new Properties();
		props.setProperty("sound", "" + playSound);
		try (FileOutputStream out = new FileOutputStream(soundFile);) {
			props.store(out, null);
		} catch (Exception e) {
			log.error(e);
		}
		return true;
	}

	/**
	 * Later calls reuse the dialog and only refresh its content. If help.fxml failed to load, help
	 * is null, so init throws and the catch rebuilds a plain-text body instead.
	 */
	private void showHelpMessage(String message) {
		if (helpDialog == null) {
			createHelpDialog(message);
		} else {
			try {
				help.init(message, conf.getLang());
			} catch (Exception e) {
				helpDialogLayout.setBody(new Text(message));
				JFXButton button = new JFXButton(conf.getString("accept"));
				button.setEffect(new DropShadow(BlurType.THREE_PASS_BOX, Color.GRAY, 10, 0, 0, 5));
				helpDialogLayout.setActions(button);
			}
		}
		helpDialog.show();
	}

	/**
	 * Uses the help view's own accept button when help.fxml loads; on IOException it falls back to
	 * plain text with a new accept button. Either button closes the dialog and returns focus to
	 * the password field.
	 */
	private void createHelpDialog(String message) {
		JFXButton button;
		helpDialogLayout = new JFXDialogLayout();
		try {
			URL resource = KeyBoardController.class.getClassLoader().getResource("com/renmetia/cryptotoken/ui/keyboard/views/help.fxml");
			FXMLLoader loader = new FXMLLoader(resource);
			Parent content = loader.load();
			help = loader.getController();
			help.init(message, conf.getLang());
			button = help.getAcceptBtn();
			helpDialogLayout.setBody(content);
		} catch (IOException e) {
			log.error(e);
			helpDialogLayout.setBody(new Text(message));
			button = new JFXButton(conf.getString("accept"));
			button.setEffect(new DropShadow(BlurType.THREE_PASS_BOX, Color.GRAY, 10, 0, 0, 5));
			helpDialogLayout.setActions(button);
		}
		helpDialog = new JFXDialog(stackPane,helpDialogLayout,JFXDialog.DialogTransition.CENTER);
		button.setOnAction(event -> {
			helpDialog.close();
			focusPassword();		
		});
		helpDialog.setOpacity(0.0);
		helpDialog.setBackground(new Background(new BackgroundFill[] { new BackgroundFill(Color.TRANSPARENT, null, null) }));
		helpDialog.setStyle("-fx-background-color: TRANSPARENT; -fx-background-radius: 25pt; -fx-border-radius: 15; ");
	}

	public void focusPassword() {
		passwordField.requestFocus();
	}

	/**
	 * Acts only in confirm mode while the second entry is being typed. It stores the field text in
	 * the current container, shows the first container's password with the caret at its end, and
	 * disables the return key.
	 */
	public void setFirstPassword() {
		if (conf.isConfirm() && conf.isConfirming()) {
			conf.getCurrent().setPassword(passwordField.getText());
			passwordField.setText(null);
			passwordField.setText(conf.firstContainer().getPassword());
			passwordField.selectPositionCaret(passwordField.getText().length());
			generator.getShowPinKey().getButton().setDisable(conf.getCurrent().getPassword().isEmpty());
			generator.getReturnKey().getButton().setDisable(true);
		}
	}

	/**
	 * An empty entry only shows a message. Otherwise the text must pass validation and is stored
	 * in the current container. Without confirm mode, conf.checkPassword() alone decides whether
	 * the login starts; with confirm mode, confirm() returns true only after a matching second
	 * entry.
	 */
	private void onAcceptAction() {
		log.info("keyboard accept");
		String password = passwordField.getText();
		if (password == null || password.isEmpty()) {
			log.info("password null or empty");
			showMessage(conf.getTextConf().getPassEmpty());
			return;
		}
		if (validateCurrentPassword(password)) {
			conf.getCurrent().setPassword(password);
			boolean close = false;
			if (conf.isConfirm()) {
				close = confirm(password);
			} else {
				close = conf.checkPassword();
			}
			log.info("keyboard close " + close);
			if (close) {
				doLoginAction();
			}
		}
	}

	/**
	 * First pass: enables the return key and loads the confirm container's stored text into the
	 * field, returning false so no login starts. Second pass: stores the entry as the confirmation
	 * and returns checkPassword()'s verdict, showing the mismatch text on failure.
	 */
	private boolean confirm(String password) {
		boolean close = false;
		if (!conf.isConfirming()) {
			// confirm() is only called from onAcceptAction after its empty check, so password is
			// non-empty and the show key is enabled here.
			generator.getShowPinKey().getButton().setDisable(password.isEmpty());
			generator.getReturnKey().getButton().setDisable(false);
			passwordField.setText(conf.confirmContainer().getPassword());
		} else {
			conf.confirmContainer().setPassword(password);
			if (conf.checkPassword()) {
				close = true;
			} else {
				showMessage(conf.getTextConf().getPassDontMatch());
			}
		}
		return close;
	}

	/**
	 * Validation is skipped when conf.isValidate() is false. Otherwise PasswordPolicy decides, and
	 * its error key is formatted with the password label and 8 as arguments.
	 */
	private boolean validateCurrentPassword(String password) {
		boolean valid = !conf.isValidate();
		if (!valid) {
			log.info("validando password PasswordPolicy.validatePassword:");
			PasswordValidation validation = PasswordPolicy.validatePassword(password);
			valid = validation.isValid();
			log.info("PasswordPolicy.validatePassword:" + valid);
			if (!valid) {
				showMessage(conf.getString(validation.getError(), conf.getTextConf().getPassLabel(), 8));
			}
		}
		return valid;
	}

	/**
	 * The overlay and disabled grid are set on the JavaFX thread before the task is queued. The
	 * worker passes the PIN as a char array, and the error callback re-enables the grid and shows
	 * the message through Platform.runLater.
	 */
	private void doLoginAction() {
		stackPane.getChildren().add(progress);
		this.grid.setDisable(true);
		actionService.execute(() -> {
			playAcceptSound();//play accept sound
			boolean res = false;
			if (keyBoardBehaviour != null) {
				try {
					char[] pin = conf.getCurrent().getPassword().toCharArray();
					res = keyBoardBehaviour.accept(new PrivateKeyLogin(pin), (message) -> {
						Platform.runLater(() -> {
							this.grid.setDisable(false);
							showMessage(message);
						});
					});
					log.info("keyboard accept keyboard behaviour result: " + res);
					result = keyBoardBehaviour.getResult();
					if (res) {
						close();
					}
				} finally {
					Platform.runLater(() -> stackPane.getChildren().remove(progress));
				}
			}
		});
	}

	/**
	 * A fixed 60-pixel indicator centered on a transparent pane, which doLoginAction stacks over
	 * the keyboard.
	 */
	public StackPane createProgressPane() {
		ProgressIndicator indicator = new ProgressIndicator();
		int size = 60;
		indicator.setMinHeight(size);
		indicator.setMinWidth(size);
		indicator.setPrefSize(size, size);
		indicator.setMaxHeight(size);
		indicator.setMaxWidth(size);
		indicator.setStyle("-fx-progress-color: black;");
		StackPane pane = new StackPane();
		pane.setAlignment(Pos.CENTER);
		pane.setStyle("-fx-background-color: transparent;");
		pane.getChildren().add(indicator);
		return pane;
	}

	/**
	 * The grid stays disabled until the dialog is dismissed by Escape or its close key.
	 */
	private void showMessage(String msg) {
		grid.setDisable(true);
		if (dialog == null) {
			createDialog();
		}
		messageText.setText(msg);
		dialog.show();
	}

	private void createDialog() {
		JFXDialogLayout dialogLayout = new JFXDialogLayout();
		// The final false stops clicks on the overlay from closing the dialog, so only Escape or
		// the close key dismiss it.
		dialog = new JFXDialog(stackPane, dialogLayout, JFXDialog.DialogTransition.CENTER, false);
		Consumer<Event> closer = event -> {
			this.grid.setDisable(false);
			dialog.close();
			focusPassword();
		};
		dialog.setOnKeyReleased(event -> {
			KeyCode code = event.getCode();
			if (code == KeyCode.ESCAPE) {
				closer.accept(event);
			}
		});
		dialog.setDisable(false);
		HBox box = new HBox(20);
		box.setAlignment(Pos.CENTER_RIGHT);
		messageText = new Label("");
		box.getChildren().add(messageText);
		messageText.getStylesheets().add(cssUrl);
		messageText.getStyleClass().add("message");
		ExtendedKey closeKey = generator.createCloseKey();
		closeKey.setAction(event -> {
			closer.accept(event);
		});
		box.getChildren().add(closeKey.getButton());
		dialogLayout.setBody(box);

		dialog.setOpacity(0.0);
		dialog.setBackground(new Background(new BackgroundFill[] { new BackgroundFill(Color.TRANSPARENT, null, null) }));
		dialog.setStyle("-fx-background-color: TRANSPARENT; -fx-background-radius: 25pt; -fx-border-radius: 15; ");
	}

	/**
	 * Replaces the close action set in initialize(), so from now on closing leaves conf's stored
	 * password untouched.
	 */
	public void setStage(Stage stage) {
		this.stage = stage;
		generator.getCloseKey().setAction((event) -> {
			close();
		});
	}

	/**
	 * Needs setStage and setOnClose first. Stage closing is posted to the JavaFX thread, so
	 * onCLose runs before the window has actually closed.
	 */
	private void close() {
		log.info("keyboard close");
		closeDialogs();
		Platform.runLater(stage::close);
		onCLose.run();
	}

	public StackPane getStackPane() {
		return stackPane;
	}

	/**
	 * Replacing these nodes after initialize() does not move keys or handlers, which stay attached
	 * to the original boxes.
	 */
	public void setStackPane(StackPane stackPane) {
		this.stackPane = stackPane;
	}

	public GridPane getGrid() {
		return grid;
	}

	public void setGrid(GridPane grid) {
		this.grid = grid;
	}

	public GridPane getKeyGrid() {
		return keyGrid;
	}

	public void setKeyGrid(GridPane keyGrid) {
		this.keyGrid = keyGrid;
	}

	public HBox getTopKeyBox() {
		return topKeyBox;
	}

	public void setTopKeyBox(HBox topKeyBox) {
		this.topKeyBox = topKeyBox;
	}

	public HBox getCenterKeyBox() {
		return centerKeyBox;
	}

	public void setCenterKeyBox(HBox centerKeyBox) {
		this.centerKeyBox = centerKeyBox;
	}

	public HBox getBottomKeyBox() {
		return bottomKeyBox;
	}

	public void setBottomKeyBox(HBox bottomKeyBox) {
		this.bottomKeyBox = bottomKeyBox;
	}

	@Override
	public boolean onSwitchCase() {
		if (letters) {
			upperCase = !this.upperCase;
		}
		return upperCase;
	}

	@Override
	public boolean onSwitchLettersAndNumbers() {
		letters = false;
		return letters;
	}

	/**
	 * Needs initialize() to have run, because it writes to injected labels and the generator's
	 * action key. Row 3 of the grid is collapsed to zero height when the center panel is hidden,
	 * otherwise sized to 170.
	 */
	public void setConfig(KeyBoardConfig conf) {
		this.conf = conf;
		mainTitleLabel.setText(conf.getString("keyboard.title"));
		generator.getActionKey().setText(conf.getString("keyboard.accept"));
		passLabel.setText(conf.getTextConf().getPassLabel());
		passwordField.setPromptText(conf.getTextConf().getPassFieldPrompt());
		if (!conf.isShowCenterPanel()) {
			RowConstraints row = grid.getRowConstraints().get(3);
			row.setMaxHeight(0);
			row.setMinHeight(0);
			row.setPrefHeight(0);
			centerPanel.setVisible(false);
		} else {
			RowConstraints row = grid.getRowConstraints().get(3);
			row.setMinHeight(170);
			row.setPrefHeight(170);
			centerPanel.setVisible(true);
			X509Certificate[] chain = conf.getCertificates();
			if (conf.isShowCenterPanel() && chain != null) {
				// getFinalCert gives an index into the chain, or -1, in which case the center text
				// is left unchanged.
				int finalCert = CertUtils.getFinalCert(chain);
				if (finalCert != -1) {
					X509Certificate cert = chain[finalCert];
					centerText.setText(generateText(cert));
				}
			}
		}
	}

	/**
	 * Uses the CN, or else the given name joined directly to the surname with no space, e.g. "Ana"
	 * and "Ruiz" give "AnaRuiz". The result has three lines: label, name, then OU.
	 */
	private String generateText(X509Certificate cert) {
		DatosPersonales dp = new DatosPersonales(cert.getSubjectX500Principal());
		String cn = dp.getCN();
		if (cn == null) {
			cn = dp.getGIVENNAME();
			if (cn == null) {
				cn = dp.getSURNAME();
			} else {
				cn += dp.getSURNAME();
			}
		}
		String type = dp.getOU();
		String nameLabel = conf.getTextConf().getCertNameLabel();
		return nameLabel + "\n" + cn + "\n" + type;
	}

	public void setTitle(String title) {
		titleLabel.setText(title);
	}

	public void setOnClose(Runnable exec) {
		onCLose = exec;
	}

	/**
	 * Re-checks the return key here, since initialize() ran before any handler could be set.
	 */
	public void setResetPasswordEventHandler(Consumer<Void> resetPasswordEventHandler) {
		this.resetPasswordEventHandler = resetPasswordEventHandler;
		generator.getReturnKey().getButton().setDisable(resetPasswordEventHandler == null);
	}

	/**
	 * Null until a login attempt finishes on the worker thread, and again after clear().
	 */
	public LoginResult<RESULT> getResult() {
		return result;
	}

	public void setKeyBoardBehaviour(KeyBoardBehaviour<RESULT> keyBoardBehaviour) {
		this.keyBoardBehaviour = keyBoardBehaviour;
	}

	/**
	 * Resets per-use state so the same window can be shown again; conf, the behaviour, the sound
	 * setting and the letter/case layout are kept.
	 */
	public void clear() {
		this.result = null;
		this.setTitle("");
		passwordField.clear();
		this.showPassword = false;
		this.closeDialogs();
		grid.setDisable(false);
		stackPane.getChildren().remove(progress);
	}

	/**
	 * Closing a visible message dialog also empties the password field and refocuses it; the help
	 * dialog is just closed.
	 */
	private void closeDialogs() {
		if (dialog != null && dialog.isVisible()) {
			this.grid.setDisable(false);
			dialog.close();
			passwordField.setText("");
			this.focusPassword();
		}
		if (helpDialog != null && helpDialog.isVisible()) {
			helpDialog.close();
		}
	}

}
