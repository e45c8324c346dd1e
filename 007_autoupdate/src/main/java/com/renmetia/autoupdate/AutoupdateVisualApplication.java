/*
 * A JavaFX front end for the updater that shows small always-on-top windows in the bottom-right
 * screen corner. init builds an AutoupdateConfigurer from the config path passed on the command
 * line. start compares the latest and installed versions and shows either a new-version window or
 * an info message. Choosing to update opens a progress window whose controller receives update
 * events while the update runs on a single background thread. Every window is owned by the
 * invisible primary stage and closing any of them ends the JVM.
 */
package com.renmetia.autoupdate;

import com.renmetia.autoupdate.client.model.NormalizeVersion;
import com.renmetia.autoupdate.model.UpdateParams;
import com.renmetia.autoupdate.services.ChekFileWriteService;
import com.renmetia.autoupdate.text.Texts;
import com.renmetia.autoupdate.view.controller.UpdateProgressController;
import com.renmetia.autoupdate.view.controller.UpdateVersionController;
import com.renmetia.autoupdate.view.controller.UpdateWindow;
import com.renmetia.autoupdate.view.messages.MessageUtils;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AutoupdateVisualApplication extends Application {

    private static final int WINDOW_HEIGHT = 350;
    private static final int WINDOW_WIDTH = 500;

    private static final Logger log = LogManager.getLogger(AutoupdateVisualApplication.class);

    /**
     * Drag offsets shared by every window built by defaultStage; a mouse press stores them and the
     * next drag reads them.
     */
    private double xOffset;
    private double yOffset;

    private static final Background TRANSPARENT_BACKGROUND = new Background(
            new BackgroundFill(Color.TRANSPARENT, null, null));

    /**
     * Single worker thread, so controller operations queued by showView run one at a time in the
     * order they were submitted.
     */
    private ExecutorService async = Executors.newSingleThreadExecutor();

    @Override
    public void init() throws Exception {
        super.init();

        Parameters parameters = getParameters();
        // Expects the raw arguments "update <path>"; index 1 is read below, so a single argument
        // would fail with IndexOutOfBoundsException.
        if (parameters == null || parameters.getRaw() == null || parameters.getRaw().isEmpty()) {
            System.out.println(
                    "se debe ejecutar pasando: [update <path>] donde path es la ruta del archivo de configuracion dentro de la carpeta a actualizar");
            throw new Exception("ERR_NO_PARAMETERS");
        }

        configurer = new AutoupdateConfigurer(parameters.getRaw().get(1));
    }

    private Stage primary;
    private AutoupdateConfigurer configurer;

    public void start(Stage primary) throws Exception {
        this.primary = primary;
        // The primary stage is kept fully transparent and serves only as owner for the visible
        // windows.
        primary.setOpacity(0);

        // When validate returns true the update offer is shown, otherwise the user is told there
        // is nothing to update.
        if (NormalizeVersion.validate(configurer.getLastVersion().getVersion(),
                configurer.getParams().getVersion())) {
            showNewVersionWindow();
        } else {
            showNoUpdate();
        }
    }

    private void showNoUpdate() {
        Stage stage = showInvisibleStage();
        MessageUtils.showInfoMsg(stage,
                Texts.getText("no.update", configurer.getLastVersion().getName(),
                        configurer.getLastVersion().getVersion()));
    }

    /**
     * Builds a 1x1 transparent, undecorated stage that acts as the owner for message dialogs.
     */
    private Stage showInvisibleStage() {
        Scene scene = new Scene(new AnchorPane());
        scene.setFill(Color.TRANSPARENT);

        Stage stage = defaultStage(scene);
        // These settings come after defaultStage, overriding its 500x350 size and full opacity.
        stage.setOpacity(0);
        stage.initStyle(StageStyle.TRANSPARENT);
        stage.initModality(Modality.WINDOW_MODAL);

        stage.setWidth(1);
        stage.setHeight(1);

        stage.setScene(scene);
        stage.centerOnScreen();
        stage.show();
        return stage;
    }

    private void showNewVersionWindow() throws IOException {
        File dir = configurer.getParams().getConfigFile().getParentFile();
        // Updating needs write access to the folder holding the config file; without it the user
        // sees an error and the process exits before any window opens.
        if (!ChekFileWriteService.checkWritePermission(dir)) {
            log.info("notificando error de escritura");
            Stage stage = showInvisibleStage();
            MessageUtils.showErrorMsg(stage, Texts.getText("write.error"));
            log.info("saliendo del autoupdate por error de escritura");
            Platform.exit();
            System.exit(0);
        }

        showView("newversion.fxml", UpdateVersionController.class, c -> {
            // The consumer runs on the background executor, so the UI change is sent back to the
            // FX thread with runLater.
            Platform.runLater(() -> c.setFileVersions(configurer.getLatestVersions()));
            c.setOnUpdate(this::update);
        }, windowStage -> {
            windowStage.initModality(Modality.APPLICATION_MODAL);
            windowStage.setResizable(false);
        });

    }

    /**
     * Invoked by the version window's update action; exceptions from loading the view or from the
     * update itself are logged and not shown to the user.
     */
    private void update() {
        try {
            UpdateParams params = configurer.getParams();
            showView("update.fxml", UpdateProgressController.class, c -> {
                // The progress controller becomes the update listener before onUpdateStart, so it
                // receives every event the update controller emits.
                params.setListener(c);
                try {
                    params.getListener().onUpdateStart(configurer.getLatestVersions());
                    // Runs on the executor thread, keeping the FX thread free while the update
                    // proceeds.
                    configurer.getUpdateController().update(configurer.getLatestVersions());
                } catch (Exception e1) {
                    log.catching(e1);
                }
            }, windowStage -> windowStage.initStyle(StageStyle.TRANSPARENT));
        } catch (Exception e) {
            log.catching(e);
        }
    }

    /**
     * Uses the visual bounds' width and height, e.g. 1920x1040 gives x=1420 and y=690 for a
     * 500x350 window.
     */
    private void setOnBottomRightCorner(Stage stage) {
        Rectangle2D primaryScreenBounds = Screen.getPrimary().getVisualBounds();
        stage.setX(primaryScreenBounds.getWidth() - WINDOW_WIDTH);
        stage.setY(primaryScreenBounds.getHeight() - WINDOW_HEIGHT);
    }

    /**
     * The FXML root must be a StackPane and its controller must be of type T; both casts fail at
     * runtime otherwise.
     */
    @SuppressWarnings("unchecked")
    private <T extends UpdateWindow> Stage showView(String fxml, Class<T> clazz, Consumer<T> op,
            Consumer<Stage> stageEdit) throws IOException {
        FXMLLoader loader = new FXMLLoader();
        loader.setLocation(Thread.currentThread().getContextClassLoader().getResource(fxml));
        StackPane root = (StackPane) loader.load();
        T controller = (T) loader.getController();

        Scene scene = new Scene(root);
        scene.setFill(Color.TRANSPARENT);
        root.setBackground(TRANSPARENT_BACKGROUND);
        root.applyCss();
        Stage windowStage = defaultStage(scene);
        if (stageEdit != null) {
            stageEdit.accept(windowStage);
        }

        // The controller is initialised on the calling thread before its operation is queued and
        // before the window is shown.
        controller.init(configurer.getParams(), configurer.getLastVersion(), windowStage);

        // the controller's work runs off the FX thread
        if (op != null) {
            async.execute(() -> op.accept(controller));
        }

        windowStage.show();
        return windowStage;
    }

    /**
     * Shared window setup: owner, always-on-top, fixed 500x350 size, bottom-right placement, app
     * title and icon.
     */
    private Stage defaultStage(Scene scene) {
        Stage windowStage = new Stage();
        windowStage.initOwner(primary);
        windowStage.setScene(scene);
        windowStage.setOpacity(1);
        windowStage.setAlwaysOnTop(true);

        windowStage.setWidth(WINDOW_WIDTH);
        windowStage.setHeight(WINDOW_HEIGHT);
        setOnBottomRightCorner(windowStage);

        windowStage.setTitle(configurer.getParams().getAppName());
        windowStage.getIcons().add(new Image(getClass().getResourceAsStream("/anflogo.png"), 32, 32, true, true));
        // Closing any window terminates the whole JVM, including the background update thread.
        windowStage.setOnCloseRequest(event -> {
            System.exit(0);
        });

        // once the scene is attached, make the window draggable by its content
        ReadOnlyObjectProperty<Scene> sceneChaged = windowStage.sceneProperty();
        // Example: window at x=1420, press at screen x=1500 stores offset -80; dragging to 1600
        // moves the window to 1520.
        InvalidationListener mouseDragListener = observable -> {
            scene.setOnMousePressed(event -> {
                xOffset = windowStage.getX() - event.getScreenX();
                yOffset = windowStage.getY() - event.getScreenY();
            });

            scene.setOnMouseDragged(event -> {
                windowStage.setX(event.getScreenX() + xOffset);
                windowStage.setY(event.getScreenY() + yOffset);
            });

            // The min-size update is posted from a separate thread, so it runs on a later FX pulse
            // and reads the scene size at that point.
            new Thread(() -> Platform.runLater(() -> {
                windowStage.setOpacity(1);
                windowStage.setMinWidth(scene.getWidth());
                windowStage.setMinHeight(scene.getHeight());
            })).start();
            System.out.println("scene loaded");
        };
        sceneChaged.addListener(mouseDragListener);
        // The scene is already attached, so the listener is run once directly to install the
        // handlers immediately.
        mouseDragListener.invalidated(sceneChaged);
        return windowStage;
    }

}
