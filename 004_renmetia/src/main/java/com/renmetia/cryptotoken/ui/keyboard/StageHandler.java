/*
 * Shows the on-screen keyboard as a transparent, draggable window built from an FXML view, blocks
 * until it closes and returns the login result held by the given behaviour. show picks the thread:
 * on the FX thread it calls showStage directly, off it posts showStage with Platform.runLater and
 * waits, and with no primary stage it runs through JavaFxFacade.execute. The view, stage and scene
 * are built on the first showStage call and reused afterwards. A TimeoutThread started by the
 * constructor closes the window five minutes after each show unless cancelled first.
 */
package com.renmetia.cryptotoken.ui.keyboard;

import com.renmetia.cryptotoken.log.Logger;
import com.renmetia.cryptotoken.tkmanager.dto.LoginResult;
import com.renmetia.cryptotoken.ui.keyboard.behaviour.KeyBoardBehaviour;
import com.renmetia.cryptotoken.ui.keyboard.controller.KeyBoardController;
import com.renmetia.javafx.wrapper.JavaFxFacade;

import java.io.IOException;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class StageHandler {
    private static final Logger log = Logger.getLogger(StageHandler.class);
    /**
     * Applied both to the keyboard stage and to the stage that JavaFxFacade hands to show.
     */
    private boolean alwaysOnTop = true;

    /**
     * Default window size; showStage keeps the width and cuts 170 from the height when the center
     * panel is hidden, so 750 becomes 580.
     */
    static final double WIDTH = 741;
    static final double HEIGHT = 750;

    /**
     * Pointer-to-corner offset captured on mouse press, so a drag keeps the window's grip point
     * instead of jumping to the pointer.
     */
    private double xOffset;

    private double yOffset;
    private Stage primaryStage;

    private static final Background TRANSPARENT_BACKGROUND = new Background(new BackgroundFill(Color.TRANSPARENT, null, null));

    private URL fxmlResource;
    private FXMLLoader loader = new FXMLLoader();
    private Parent root;
    private Stage stage;
    private Scene scene;
	private TimeoutThread closeTimeout;

    public StageHandler() throws IOException {
    	fxmlResource = StageHandler.class.getClassLoader().getResource("com/renmetia/cryptotoken/ui/keyboard/views/keyboard.fxml");
    	loader.setLocation(fxmlResource);

    	// The action runs on the timer thread, so it hops to the FX thread; the isShowing check
    	// makes a late firing after a normal close do nothing.
    	closeTimeout = new TimeoutThread("anfct keyboard close", () -> Platform.runLater(() -> {
    		if (stage != null && stage.isShowing()) {
    			stage.close();
    		}
    	}));
    	closeTimeout.start();

    }

    public <RESULT> LoginResult<RESULT> showStage(Stage ps, KeyBoardConfig conf, AtomicReference<Stage> stageContainer, CountDownLatch latch, KeyBoardBehaviour<RESULT> boardBehaviour) {
        try {
            KeyBoardController<RESULT> controller = null;
            root = loader.getRoot();
            if (root == null) {
            	root = loader.load();
            	stage = new Stage();
            	// Owner and style can only be set before the stage is first shown, so they are set
            	// only when the stage is first built.
            	stage.initOwner(ps);
            	stage.initStyle(StageStyle.TRANSPARENT);
            	stage.setAlwaysOnTop(alwaysOnTop);
            	stage.centerOnScreen();
            	ReadOnlyObjectProperty<Scene> sceneChaged = stage.sceneProperty();

            	// Fires when setScene below assigns the scene, which is why it is registered
            	// first; it installs the drag handlers and makes the fill and root background
            	// transparent, and the cast requires the FXML root to be a StackPane.
            	InvalidationListener mouseDragListener = observable -> {
            		Scene scene = sceneChaged.getValue();

            		scene.setOnMousePressed(event -> {
            			xOffset = stage.getX() - event.getScreenX();
            			yOffset = stage.getY() - event.getScreenY();
            		});

            		scene.setOnMouseDragged(event -> {
            			stage.setX(event.getScreenX() + xOffset);
            			stage.setY(event.getScreenY() + yOffset);
            		});
            		scene.setFill(Color.TRANSPARENT);
            		scene.getRoot().setStyle("-fx-background-color: rgba(255, 255, 255, 0); -fx-background-radius: 20; -fx-border-radius: 20; ");
            		((StackPane)scene.getRoot()).setBackground(TRANSPARENT_BACKGROUND);
            		((StackPane)scene.getRoot()).applyCss();

            		// Queues the work on the FX thread to run after the current event; the minimum
            		// size then comes from the scene's size, so the window cannot be made smaller
            		// than its first layout.
            		new Thread(() -> Platform.runLater(() -> {
            		    stage.setOpacity(1);
            			stage.setMinWidth(scene.getWidth());
            			stage.setMinHeight(scene.getHeight());
    				})).start();
            		System.out.println("scene loaded");
            	};

            	sceneChaged.addListener(mouseDragListener);

            	controller = loader.getController();
            	controller.setStage(stage);
            	scene = new Scene(root, WIDTH, HEIGHT);
            	stage.setScene(scene);
            	stage.setResizable(true);
            } else {
            	controller = loader.getController();
            	controller.clear();
            }
            stageContainer.set(stage);
            controller.setConfig(conf);
            controller.setTitle(conf.getTitle());
            controller.setOnClose(() -> latch.countDown());
            controller.setKeyBoardBehaviour(boardBehaviour);
            // Without a handler in the config, the reused controller keeps any handler set by an
            // earlier show.
            if (conf.getResetPasswordEventHandler() != null) {
            	controller.setResetPasswordEventHandler(conf.getResetPasswordEventHandler());
            }


            stage.setTitle(conf.getTitle());
            controller.focusPassword();
            double realW = WIDTH;
            double realH = HEIGHT;
            if (!conf.isShowCenterPanel()) {
            	realH -= 170;
            }
            stage.setHeight(realH);
            stage.setWidth(realW);
            // Arms the close timer 300 seconds from now; showAndWait blocks until the window
            // closes through the user, the controller or the timer, and cancel then disarms the
            // timer.
            closeTimeout.setCloseDate(TimeUnit.MINUTES.toSeconds(5));
            stage.showAndWait();
            closeTimeout.cancel();
            // Without a behaviour null is returned; any exception above yields a LoginResult
            // carrying it instead.
            return boardBehaviour != null ? boardBehaviour.getResult() : null;
        } catch (Exception e) {
            log.error(e);
            return new LoginResult<>(e);
        }
    }

    public boolean isAlwaysOnTop() {
        return alwaysOnTop;
    }

    public void setPrimaryStage(Stage primaryStage) {
        this.primaryStage = primaryStage;
    }

    public <RESULT> LoginResult<RESULT> show(KeyBoardConfig conf, KeyBoardBehaviour<RESULT> boardBehaviour) {
        conf.reset();
        System.gc();
        AtomicReference<LoginResult<RESULT>> result = new AtomicReference<>();
        AtomicReference<Stage> stageContainer = new AtomicReference<>(null);
        CountDownLatch latch = new CountDownLatch(1);
        CountDownLatch shown = new CountDownLatch(1);
        boolean fxThread = Platform.isFxApplicationThread();
        if (primaryStage != null) {
        	if (fxThread) {
        		result.set(showStage(primaryStage, conf, stageContainer, latch, boardBehaviour));
        	} else {
	            // The shown latch is released only after showStage returns, so this waits for the
	            // whole dialog, up to five minutes; if the wait ends first, result is still null
	            // and a TimeoutException result is returned.
	            Platform.runLater(() -> {
	            	result.set(showStage(primaryStage, conf, stageContainer, latch, boardBehaviour));
	            	shown.countDown();
	            });
	            try {
	                shown.await(5, TimeUnit.MINUTES);
	            } catch (Exception e) {
	                log.error(e);
	            }
	            if (result.get() == null) {
	            	result.set(new LoginResult<>(new TimeoutException()));
	            }
        	}
        } else {
        	result.set(JavaFxFacade.execute(false, (primaryStageArg) -> {
        		primaryStageArg.setAlwaysOnTop(alwaysOnTop);
        		return showStage(primaryStageArg, conf, stageContainer, latch, boardBehaviour);
        	}));
        }
        // A restart re-runs the whole dialog recursively with the same config and behaviour, so
        // each restart adds a stack frame.
        if (boardBehaviour != null && boardBehaviour.restartOnClose()) {
        	return show(conf, boardBehaviour);
        }
        return result.get();
    }

}
