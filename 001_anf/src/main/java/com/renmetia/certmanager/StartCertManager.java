/*
 * Entry point. It records a start time, installs the default TLS context, initialises build data
 * and the application bundle, then starts JavaFX. Inside JavaFX it creates a transparent stage
 * owned by the facade's stage and shows a splash. While the splash is up, token detection,
 * auto-update and view setup run on the splash's background thread. The stage is then handed to
 * ViewController, which opens MainViewController's view.
 */
package com.renmetia.certmanager;

import anf.jfxclient.api.TokenDetector;
import anf.jfxclient.autoupdate.AutoUpdateExecutor;
import anf.jfxclient.resourceBundle.ResourceBundleManager;
import anf.jfxclient.util.CompilationDataUtil;

import com.renmetia.certmanager.ui.builder.ViewController;
import com.renmetia.certmanager.ui.controller.AbstractController;
import com.renmetia.certmanager.ui.controller.ActivatedCertsController;
import com.renmetia.certmanager.ui.controller.ContentController;
import com.renmetia.certmanager.ui.controller.CreateCSRController;
import com.renmetia.certmanager.ui.controller.ExportController;
import com.renmetia.certmanager.ui.controller.HelpController;
import com.renmetia.certmanager.ui.controller.MainViewController;
import com.renmetia.certmanager.ui.controller.RequestDataController;
import com.renmetia.javafx.wrapper.JavaFxFacade;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StartCertManager {

  private static final Logger log = LogManager.getLogger(StartCertManager.class);

  public static void main(String[] args) throws Exception {
    // ViewController.start reads this value to print how many milliseconds passed before the stage
    // was first shown.
    AbstractController.time = System.nanoTime();
    // Runs first so the default context is already replaced before any later code asks for it.
    SSLContextSetup.setupSSLContext();

    CompilationDataUtil.init();
    ResourceBundleManager.getApplicationBundle();
    new StartCertManager().launchJavaFx();
  }

  private void launchJavaFx() {
    JavaFxFacade.execute(false, stage -> {
      // initStyle must be called before the stage is ever shown, or JavaFX throws
      // IllegalStateException.
      Stage second = new Stage();
      second.initOwner(stage);
      second.initStyle(StageStyle.TRANSPARENT);
      try {
        start(second);
      } catch (Exception e) {
        log.error("error iniciando la aplicacion", e);
      }
      return null;
    });
  }

  private void start(Stage stage) throws IOException {
    SplashWindow splash = new SplashWindow(ResourceBundleManager.getApplicationBundle());
    // This action runs on SplashWindow's executor thread, not the FX thread; the splash closes
    // once it returns or throws.
    splash.load(stage, () -> {
      try {
        TokenDetector.initTokenDetector();
        AutoUpdateExecutor.executeAutoUpdate();
        Class<? extends AbstractController> startViewControllerClass = startViewControllerClass();
        ViewController viewController = new ViewController(loadControllers());
        // The shared flow context gets this flag as false before the first view loads, so every
        // controller sees it from the start.
        viewController.getContext().register("SMARTCARD_ACTIVATION", false);
        viewController.start(stage, startViewControllerClass);
      } catch (IOException e) {
        log.error("error iniciando la aplicacion", e);
      }
    });
  }

  /**
   * Keys are FXML resource paths and each value is the one controller instance reused every time
   * that view is built; ViewController finds the path by the instance's exact class, and the
   * TreeMap keeps entries in alphabetical path order.
   */
  private Map<String, AbstractController> loadControllers() {
    Map<String, AbstractController> map = new TreeMap<>();
    map.put("manager/views/main.fxml", new MainViewController());
    map.put("manager/views/content.fxml", new ContentController());
    map.put("manager/views/activated_certs_module.fxml", new ActivatedCertsController());
    map.put("manager/views/request_data_module.fxml", new RequestDataController());
    map.put("manager/views/export_module.fxml", new ExportController());
    map.put("manager/views/view_create_csr_form.fxml", new CreateCSRController());
    map.put("manager/views/help.fxml", new HelpController());

    return map;
  }

  private static Class<? extends AbstractController> startViewControllerClass() {
    return MainViewController.class;
  }
}
