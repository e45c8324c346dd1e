/*
 * Makes a borderless, transparent stage movable by dragging a pane: a press records the cursor's
 * scene position, and each drag moves the stage so that point stays under the cursor, e.g. press
 * at (30, 10), drag to screen (500, 300), stage goes to (470, 290).
 */
package anf.jfxclient.ui;

import javafx.scene.Scene;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class UndecoratedPanel {

    private static double XOffset = 0;
    private static double YOffset = 0;

    public static void setUndecoratedPanelDragBehavior(Stage primaryStage, Pane pane) {

        pane.setOnMousePressed((MouseEvent event) -> {
            XOffset = event.getSceneX();
            YOffset = event.getSceneY();
        });

        pane.setOnMouseDragged((MouseEvent event) -> {
            primaryStage.setX(event.getScreenX() - XOffset);
            primaryStage.setY(event.getScreenY() - YOffset);
        });
    }

    public static void setUndecoratedStageLook(Stage stage) {
        stage.initStyle(StageStyle.UNDECORATED);
        stage.initStyle(StageStyle.TRANSPARENT);
    }

    public static void setUndecoratedSceneLook(Scene scene, Stage stage) {
        scene.setFill(Color.TRANSPARENT);
        stage.setScene(scene);
    }
}
