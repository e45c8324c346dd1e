package com.renmetia.autoupdate;

import javafx.animation.PauseTransition;
import javafx.application.Application;
import javafx.scene.Scene;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

public class TransparentStageDemo extends Application {

    public void start(Stage primaryStage) throws InterruptedException {
        Stage second = new Stage();
        second.initOwner(primaryStage);
        StackPane root = new StackPane();
        root.setStyle("-fx-background-color: transparent;");
        Text text = new Text("Hello, world! ");
        text.setFill(Color.WHITE);
        root.getChildren().add(text);
        Scene scene = new Scene(root, 300, 200);
        scene.setFill(Color.TRANSPARENT);
        second.setScene(scene);
        second.setOpacity(1);
        second.initModality(Modality.APPLICATION_MODAL);
        PauseTransition wait = new PauseTransition(Duration.seconds(3));
        wait.setOnFinished(e -> second.close());
        wait.play();
        second.showAndWait();

        Stage second1 = new Stage();
        second1.initOwner(primaryStage);
        StackPane root1 = new StackPane();
        root1.setStyle("-fx-background-color: transparent;");
        Text text1 = new Text("Hello, world! ");
        text1.setFill(Color.WHITE);
        root1.getChildren().add(text1);
        Scene scene1 = new Scene(root1, 300, 200);
        scene1.setFill(Color.TRANSPARENT);
        second1.setScene(scene1);
        second1.setOpacity(1);
        second1.initStyle(StageStyle.TRANSPARENT);
        second1.show();
    }

    public static void main(String[] args) {
        launch(args);
    }
}
