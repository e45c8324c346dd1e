/*
 * Shows a transparent splash stage, owned by the given stage, while a task runs on a background
 * thread, and closes the splash on the JavaFX thread once the task ends. load creates and shows a
 * Stage, so it must run on the FX application thread.
 */
package com.renmetia.certmanager;

import com.renmetia.certmanager.ui.controller.SplashController;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class SplashWindow {
  private ResourceBundle bundle;
  /**
   * Single worker thread, so actions from successive load calls run one after another, off the FX
   * thread.
   */
  private ExecutorService async = Executors.newSingleThreadExecutor();

  public SplashWindow(ResourceBundle bundle) {
    this.bundle = bundle;
  }

  public void load(Stage owner, Runnable action) throws IOException {
    Stage splashStage = new Stage(StageStyle.TRANSPARENT);
    splashStage.initOwner(owner);
    URL stream = Thread.currentThread().getContextClassLoader().getResource("manager/views/splash.fxml");
    FXMLLoader loader = new FXMLLoader(stream, bundle);
    Parent root = loader.load();
    SplashController controller = (SplashController) loader.getController();
    controller.init();
    Scene scene = new Scene(root);
    scene.setFill(Color.TRANSPARENT);
    splashStage.setScene(scene);
    splashStage.sizeToScene();

    splashStage.show();
    // The finally block closes the splash even if the action throws; the close is posted with
    // runLater because stages may only be touched on the FX thread.
    async.execute(() -> {
      try {
        action.run();
      } finally {
        Platform.runLater(() -> splashStage.close());
      }
    });
  }
}
