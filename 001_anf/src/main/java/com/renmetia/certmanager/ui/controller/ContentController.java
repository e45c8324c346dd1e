/*
 * Main window shell: a top bar of buttons swaps which child screen fills `contentPane`, and it
 * also minimizes or exits the application. Each child view comes from `viewProvider`, and the
 * child's navigation is wired back to `setContent`, so screens move between each other inside this
 * same area.
 */
package com.renmetia.certmanager.ui.controller;

import com.renmetia.certmanager.ui.builder.ViewInfo;
import com.jfoenix.controls.JFXButton;

import de.jensd.fx.glyphs.materialdesignicons.MaterialDesignIconView;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

public class ContentController extends AbstractController {

	@FXML
	private Button certsButton;
	@FXML
	private JFXButton closeButton;
	@FXML
	private MaterialDesignIconView closeIcon;
	@FXML
	private Button createCSRButton;
	@FXML
	private Button dataButton;
	@FXML
	private Button helpButton;
	@FXML
	private JFXButton minimizeButton;
	@FXML
	private HBox rightButtonsBox;
	@FXML
	private HBox topPanel;
	@FXML
	private HBox windowButtonsBox;
	@FXML
	private StackPane contentPane;

	@Override
	public StackPane rootPane() {
		// With a null root, `showProgress` has no effect for this controller.
		return null;
	}

	@Override
	public void init() {
		super.init();
		// Shows the certificates screen first. This needs `viewProvider` to be set before `init`
		// runs.
		setContent(ActivatedCertsController.class);
		minimizeButton.setOnAction(event -> minimize());
		closeButton.setOnAction(event -> close());
		certsButton.setOnAction(event -> setContent(ActivatedCertsController.class));
		dataButton.setOnAction(event -> setContent(RequestDataController.class));
		helpButton.setOnAction(event -> setContent(HelpController.class));
		createCSRButton.setOnAction(event -> setContent(CreateCSRController.class));
	}

	/**
	 * Deferred to the JavaFX thread. The content pane is cleared before adding the new view, so
	 * exactly one child screen is shown at a time.
	 */
	public void setContent(Class<? extends AbstractController> clazz) {
		Platform.runLater(() -> {
			ViewInfo<? extends AbstractController> viewInfo = viewProvider.apply(clazz);
			// When the child calls `next(...)`, the new screen replaces it in this pane rather
			// than navigating elsewhere.
			viewInfo.getController().setNavigateAction(this::setContent);
			contentPane.getChildren().clear();
			contentPane.getChildren().add(viewInfo.getView());
		});
	}

	private void close() {
		// `System.exit(0)` ends the JVM even if background threads are still running.
		Platform.exit();
		System.exit(0);
	}

	private void minimize() {
		Stage stage = (Stage) minimizeButton.getScene().getWindow();
		stage.setIconified(true);
	}

	public void disableRequestButton(boolean disable) {
		dataButton.setDisable(disable);
	}

}
