/*
 * Base for the JavaFX screen controllers: it connects each controller to a shared flow context,
 * navigation and view-creation callbacks, a busy indicator and modal dialogs. `init()` reads the
 * stage from the context and registers the controller there, so it must run before any method that
 * uses `stage` or `context`. `showControllerInDialog` builds a child controller's view into a
 * dialog over the nearest plain `StackPane` ancestor and caches it by id for reuse. Language
 * switches go through `changeLanguage`, which then runs the callback set by `onLanguageChange`.
 */
package com.renmetia.certmanager.ui.controller;

import anf.jfxclient.resourceBundle.ResourceBundleManager;

import com.renmetia.certmanager.ui.builder.ViewController;
import com.renmetia.certmanager.ui.builder.ViewInfo;
import com.jfoenix.controls.JFXDialog;
import com.jfoenix.controls.JFXDialogLayout;

import io.datafx.controller.flow.context.FXMLViewFlowContext;
import io.datafx.controller.flow.context.ViewFlowContext;

import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.event.EventHandler;
import javafx.geometry.NodeOrientation;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Parent;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class AbstractController {

	private final static Logger log = LogManager.getLogger(AbstractController.class);
	protected Stage stage;

	@FXMLViewFlowContext
	protected ViewFlowContext context;
	protected Function<Class<? extends AbstractController>, ViewInfo<? extends AbstractController>> viewProvider;
	protected Consumer<Class<? extends AbstractController>> navigateTo;
	/**
	 * Maps a dialog id to a small context holding that dialog and its controller, so a second
	 * request with the same id reshows the existing dialog instead of building a new one.
	 */
	private Map<String, ViewFlowContext> dialogCache = new TreeMap<>();
	protected Runnable onCloseAction;
	private Runnable onLanguageChange;
	private StackPane progress;
	public static long time = 0;

	public void init() {
		// Without a context the stage stays null and the controller is not registered, so the
		// cursor changes in `showProgressFX` would fail.
		if (context != null) {
			stage = context.getRegisteredObject(Stage.class);
			context.register(this);
		}
	}

	/**
	 * Builds the overlay once and returns the same instance afterwards, which lets the hide call
	 * remove exactly the node that the show call added.
	 */
	public synchronized StackPane createProgressPane() {
		if (progress == null) {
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
			progress = pane;
		}
		return progress;
	}

	public void showProgress(boolean show) {
		runJavaFX(() -> showProgressFX(show));
	}

	/**
	 * Runs the task inline when already on the JavaFX thread, otherwise queues it there, so
	 * callers on background threads can safely touch the scene.
	 */
	public void runJavaFX(Runnable run) {
		if (Platform.isFxApplicationThread()) {
			run.run();
		}else {
			Platform.runLater(run);
		}
	}

	private void showProgressFX(boolean show) {
		// Subclasses whose `rootPane()` returns null get no overlay and no cursor change.
		if (rootPane() != null) {
			if (show) {
				rootPane().getChildren().add(createProgressPane());
			} else {
				rootPane().getChildren().remove(createProgressPane());
			}

			if (show)
				stage.getScene().setCursor(Cursor.WAIT);
			else
				stage.getScene().setCursor(Cursor.DEFAULT);
		}
	}

	public ViewFlowContext getContext() {
		return context;
	}

	public void next(Class<? extends AbstractController> controllerClass) {
		navigateTo.accept(controllerClass);
	}

	public void setContext(ViewFlowContext context) {
		this.context = context;
	}

	public void setViewProvider(
			Function<Class<? extends AbstractController>, ViewInfo<? extends AbstractController>> viewProvider) {
		this.viewProvider = viewProvider;
	}

	public void setNavigateAction(Consumer<Class<? extends AbstractController>> navigateTo) {
		this.navigateTo = navigateTo;
	}

	public void onLoad() {

	}

	protected <T extends AbstractController> void showControllerInDialog(StackPane stackPane, Class<T> controller,
			Consumer<T> onCreated) {
		showControllerInDialog(stackPane, controller.getName(), controller, onCreated);
	}

	protected <T extends AbstractController> void showControllerInDialog(StackPane stackPane, Class<T> controller,
			Consumer<T> onCreated, double sizePercent) {
		showControllerInDialog(controller.getName(), controller, onCreated, sizePercent);
	}

	protected <T extends AbstractController> void showControllerInDialog(StackPane stackPane, String id,
			Class<T> controller, Consumer<T> onCreated) {
		showControllerInDialog(id, controller, onCreated, 1);
	}

	/**
	 * A cached entry only appears once the deferred block below has run, so two calls with the
	 * same id before that point both build new dialogs. Any exception is logged and swallowed, so
	 * the caller sees no dialog and no error.
	 */
	protected <T extends AbstractController> void showControllerInDialog(String id, Class<T> controller,
			Consumer<T> onCreated, double sizePercent) {

		try {
			// The host pane is resolved here from this controller's own root, not taken from a
			// parameter.
			StackPane stackPane = getRootStackPane(rootPane());

			ViewFlowContext dialogCahed = null;
			dialogCahed = dialogCache.get(id);
			if (dialogCahed != null) {
				JFXDialog dialog = dialogCahed.getRegisteredObject(JFXDialog.class);
				T controllerInstance = dialogCahed.getRegisteredObject(controller);
				// On reuse, `onCreated` runs again on the same controller instance, so it must
				// tolerate being applied more than once.
				if (onCreated != null && controllerInstance != null) {
					onCreated.accept(controllerInstance);
				}
				if (controllerInstance != null) {
					controllerInstance.setOnCloseAction(dialog::close);
				}
				Platform.runLater(dialog::show);
			} else {
				ViewController viewController = context.getRegisteredObject(ViewController.class);
				ViewInfo<T> viewInfo = viewController.createView(controller);
				T controllerInstance = viewInfo.getController();

				StackPane stack = controllerInstance.rootPane();
				stack.setNodeOrientation(NodeOrientation.LEFT_TO_RIGHT);
				JFXDialogLayout dialogLayout = new JFXDialogLayout();
				dialogLayout.setBody(stack);
				dialogLayout.setMinSize(stack.getMinWidth(), stack.getMinHeight());
				dialogLayout.setPrefSize(stack.getPrefWidth(), stack.getPrefHeight());
				// Sizes scale with the host pane. For example, a host of 1000x600 with
				// `sizePercent` 0.8 gives a dialog of 800x480.
				dialogLayout.setMaxSize(stackPane.getWidth() * sizePercent, stackPane.getHeight() * sizePercent);
				if (onCreated != null) {
					onCreated.accept((T) controllerInstance);
				}

				dialogLayout.setPrefHeight(stackPane.getHeight() * sizePercent);
				dialogLayout.setPrefWidth(stackPane.getWidth() * sizePercent);

				// The dialog is built, shown and cached on the JavaFX thread, after this method
				// has already returned.
				Platform.runLater(() -> {
					JFXDialog dialog = new JFXDialog(stackPane, dialogLayout,
							JFXDialog.DialogTransition.CENTER);

					dialog.setStyle("-fx-border-color: black;");
					context.register(dialog);

					dialog.setPrefWidth(stackPane.getWidth() * sizePercent);
					dialog.setPrefHeight(stackPane.getHeight() * sizePercent);
					// Keeps the dialog proportional to the host pane whenever the window is
					// resized. The listener is attached to the stage and is never removed.
					ChangeListener<Number> stageSizeListener = (observable, oldValue, newValue) -> {
						System.out.println("Height: " + stage.getHeight() + " Width: " + stage.getWidth());
						dialog.setPrefWidth(stackPane.getWidth() * sizePercent);
						dialog.setPrefHeight(stackPane.getHeight() * sizePercent);
						dialogLayout.setPrefHeight(stackPane.getHeight() * sizePercent);
						dialogLayout.setPrefWidth(stackPane.getWidth() * sizePercent);
					};
					stage.widthProperty().addListener(stageSizeListener);
					stage.heightProperty().addListener(stageSizeListener);

					// Registered on both the dialog and its body, so Escape closes the dialog
					// wherever the key release lands.
					EventHandler<? super KeyEvent> closeHandler = (EventHandler<KeyEvent>) event -> {
						if (event.getCode() == KeyCode.ESCAPE) {
							dialog.close();
						}
					};
					dialog.setOnKeyReleased(closeHandler);
					stack.setOnKeyReleased(closeHandler);
					controllerInstance.setOnCloseAction(dialog::close);
					dialog.show();
					ViewFlowContext dialogContext = new ViewFlowContext();
					dialogContext.register(dialog);
					dialogContext.register(controllerInstance);
					dialogCache.put(id, dialogContext);
				});
			}
		} catch (Exception e) {
			log.error(e);
		}
	}

	/**
	 * Walks up the parents until one whose class is exactly `StackPane`; subclasses do not match.
	 * If there is none, the given pane itself is used as the host.
	 */
	private StackPane getRootStackPane(StackPane pane) {

		Parent parent = pane.getParent();
		while (parent != null && !parent.getClass().equals(StackPane.class)) {
			parent = parent.getParent();
		}

		if (parent == null) {
			parent = pane;
		}

		return (StackPane) parent;
	}

	public void setOnCloseAction(Runnable onCloseAction) {
		this.onCloseAction = onCloseAction;
	}

	public abstract StackPane rootPane();

	public void onLanguageChange(Runnable onLanguageChange) {
		this.onLanguageChange = onLanguageChange;
	}

	/**
	 * The callback runs after the bundle language is switched, so it sees the new texts.
	 */
	protected void changeLanguage(String lang) {
		ResourceBundleManager.setLanguage(lang);
		if (onLanguageChange != null) {
			onLanguageChange.run();
		}
	}

}
