/*
 * Shows an always-on-top splash window owned by the stage that JavaFxFacade supplies, then
 * schedules the main window build.
 */
package anf.jfxclient;

import anf.jfxclient.ui.UndecoratedPanel;

import com.renmetia.javafx.wrapper.JavaFxFacade;

import java.util.concurrent.Executors;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

public class Splash {


    public static void main(String[] args) {
        JavaFxFacade.execute(false, (stage) -> {
            start(stage);
            return null;
        });
    }

    private static void start(Stage stage) {
        try {
            // The empty init() only forces JFXClientMain's static initialization, so its Stage and
            // context are created here, before the splash stage.
            JFXClientMain.init();
            Stage stage_ = new Stage();
            stage_.initOwner(stage);

            Parent root = (Parent) FXMLLoader.load(Splash.class.getResource("/anf/jfxclient/views/SplashView.fxml"));
            Scene scene = new Scene(root);
            UndecoratedPanel.setUndecoratedStageLook(stage_);
            UndecoratedPanel.setUndecoratedSceneLook(scene, stage_);

            stage_.setAlwaysOnTop(true);
            stage_.show();

            // The executor thread does no work itself and only posts initStage to the JavaFX
            // thread. The build therefore runs after this callback, with the splash already shown.
            Executors.newSingleThreadExecutor().execute(() ->
                    Platform.runLater(() -> {
                        JFXClientMain.initStage();

                    })
            );
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
