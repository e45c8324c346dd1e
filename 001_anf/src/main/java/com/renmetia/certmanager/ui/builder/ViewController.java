/*
 * Owns the application stage and switches its scene from one view to another. start prepares the
 * stage once: it registers the stage in the shared context, exits on close, sets the minimum size
 * and title, and adds a listener that makes every new scene transparent and draggable. navigateTo
 * builds the view through ViewBuilder on the FX thread and calls the controller's onLoad. It also
 * registers a language-change callback that rebuilds the same view, then installs the view as a
 * new scene.
 */
package com.renmetia.certmanager.ui.builder;

import anf.jfxclient.resourceBundle.ResourceBundleManager;

import com.renmetia.certmanager.ui.controller.AbstractController;

import io.datafx.controller.flow.context.ViewFlowContext;

import java.io.IOException;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.scene.Scene;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ViewController {

  private static final Logger log = LogManager.getLogger(ViewController.class);

  private static final Background TRANSPARENT_BACKGROUND = new Background(new BackgroundFill(Color.TRANSPARENT, null, null));

  protected static ResourceBundle bundle;

  private Map<String, AbstractController> controllers = new TreeMap<>();
  private ViewBuilder viewBuilder;

  private Stage stage;

  /**
   * Offset from the mouse press point to the stage's top-left corner, kept between the press and
   * the following drag events.
   */
  private double xOffset;
  private double yOffset;

  public ViewController(Map<String, AbstractController> controllers) throws IOException {
    this.viewBuilder = new ViewBuilder(controllers);
    this.controllers = controllers;
  }

  public void start(Stage stage, Class<? extends AbstractController> controllerClass) {
    this.stage = stage;
    // The stage is registered both by its type and under "PRIMARY_STAGE", so controllers can look
    // it up either way.
    viewBuilder.getContext().register(stage);
    viewBuilder.getContext().register("PRIMARY_STAGE", stage);
    stage.setAlwaysOnTop(false);
    viewBuilder.getContext().getRegisteredObject(Stage.class);
    // Closing the window ends the whole process with status 0, including any executor threads
    // still running.
    stage.setOnCloseRequest(e -> System.exit(0));
    stage.setMinWidth(600);
    stage.setMinHeight(400);
    stage.setTitle("ANF AC CERTIFICATE MANAGER");
    ReadOnlyObjectProperty<Scene> sceneChaged = stage.sceneProperty();
    // Fires on every scene change, that is on each navigateTo, so each new scene gets its own drag
    // handlers and transparent styling.
    sceneChaged.addListener(sceneListener -> {
      Scene scene = sceneChaged.getValue();
      // Allow dragging the undecorated window by any point of the scene
      scene.setOnMousePressed(event -> {
        // Example: stage at x=100, press at screen x=150 gives xOffset=-50; dragging to 300 moves
        // the stage to 250, keeping the grabbed point under the cursor.
        xOffset = stage.getX() - event.getScreenX();
        yOffset = stage.getY() - event.getScreenY();
      });
      scene.setOnMouseDragged(event -> {
        stage.setX(event.getScreenX() + xOffset);
        stage.setY(event.getScreenY() + yOffset);
      });
      scene.setFill(Color.TRANSPARENT);
      scene.getRoot().setStyle("-fx-background-color: rgba(255, 255, 255, 0); -fx-background-radius: 20; -fx-border-radius: 20; ");
      ((StackPane) scene.getRoot()).setBackground(TRANSPARENT_BACKGROUND);
      ((StackPane) scene.getRoot()).applyCss();
      new Thread(() -> Platform.runLater(() -> stage.setOpacity(1))).start();
      System.out.println("scene loaded");
    });
    // navigateTo only queues the scene build; runLater tasks run in the order posted, so the show
    // below happens after the first scene is set.
    navigateTo(controllerClass);
    Platform.runLater(() -> {
      stage.show();
      // Divides elapsed nanoseconds by one million, so 2,500,000,000 ns prints as 2500.0
      // milliseconds.
      System.out.println("cargado en " + (System.nanoTime() - AbstractController.time) / 1E06 + " milisegundos");
    });
  }

  public ViewFlowContext getContext() {
    return viewBuilder.getContext();
  }

  /**
   * Posting to the FX thread lets callers on any thread navigate, such as the splash's background
   * thread.
   */
  public void navigateTo(Class<? extends AbstractController> controllerClass) {
    Platform.runLater(() -> {
      ViewInfo<?> view = createView(controllerClass);
      view.getController().onLoad();
      view.getController().onLanguageChange(() -> navigateTo(controllerClass));
      Scene scene = new Scene(view.getView());
      stage.setScene(scene);
    });
  }

  @SuppressWarnings("unchecked")
  public <T extends AbstractController> ViewInfo<T> createView(Class<T> controllerClass) {
    // Matches the exact class with equals, unlike the builder's isInstance lookup, so a subclass
    // or supertype is not found and throws; the entry's key is the FXML path to load.
    Map.Entry<String, AbstractController> controllerRegistry = controllers.entrySet().stream()
        .filter(e -> e.getValue().getClass().equals(controllerClass)).findFirst()
        .orElseThrow(() -> new RuntimeException("no esta registrado el controller para " + controllerClass));
    // Passing this::createView as the view provider lets controllers build other views without
    // replacing the stage's scene.
    return viewBuilder.createView(controllerRegistry.getKey(), controllerClass, getBundle(), this::navigateTo, this::createView);
  }

  /**
   * Asks ResourceBundleManager on every call instead of caching, so each view build uses whatever
   * bundle it returns at that moment.
   */
  public static ResourceBundle getBundle() {
    return ResourceBundleManager.getApplicationBundle();
  }
}
