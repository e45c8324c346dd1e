/*
 * Runs one int-returning function on a background thread while a modal, borderless dialog with a
 * label and a spinning progress indicator covers the owner window. exec builds and shows the
 * dialog, starts a placeholder animation task and then the worker task. When the worker succeeds
 * or fails, its handler closes the dialog, stores the result and adds it to
 * resultNotificationList. Listeners registered through addTaskEndNotification react to that add
 * and pass the result to their consumer, so they should be registered before exec.
 */
package anf.jfxclient.controllers.visualComponents;

import java.util.function.IntConsumer;
import java.util.function.ToIntFunction;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

public class WorkIndicatorDialog<P> {
    private Task animationWorker;
    private Task<Integer> taskWorker;
    /**
     * A value of -1 makes the indicator indeterminate, so it spins instead of showing a fraction.
     */
    private final ProgressIndicator progressIndicator = new ProgressIndicator(-1.0f);
    private final Stage dialog = new Stage(StageStyle.UNDECORATED);
    private final Label label = new Label();
    private final Group root = new Group();
    private final Scene scene = new Scene(root, 330, 200, Color.WHITE);
    private final BorderPane mainPane = new BorderPane();
    private final VBox vbox = new VBox();

    /**
     * Used only as a signal: each add wakes the end-notification listeners, which then empty the
     * list again.
     */
    public ObservableList<Integer> resultNotificationList = FXCollections.observableArrayList();
    public Integer resultValue;

    public WorkIndicatorDialog(Window owner, String label) {
        dialog.initModality(Modality.WINDOW_MODAL);
        dialog.initOwner(owner);
        dialog.setResizable(false);

        this.label.setText(label);
        this.label.setFont(new Font("Open Sans Light", 15));
    }

    public void addTaskEndNotification(IntConsumer c) {
        // The listener clears the list before calling the consumer. The removal fires a second
        // change, but wasAdded is false for it, so the consumer is not called a second time.
        resultNotificationList.addListener((ListChangeListener) n -> {
            if (n.next() && n.wasAdded()) {
                resultNotificationList.clear();
                c.accept(resultValue);
            }
        });
    }

    /**
     * Works once per instance: setupDialog calls initStyle, which JavaFX rejects on a stage that
     * has already been shown, and it adds mainPane to root again.
     */
    public void exec(P parameter, ToIntFunction<P> func) {
        setupDialog();
        setupAnimationThread();
        setupWorkerThread(parameter, func);
    }

    private void setupDialog() {
        // Dialog visual
        root.getChildren().add(mainPane);

        vbox.setBorder(new Border(new BorderStroke(Color.web("#C9C9C9"), BorderStrokeStyle.SOLID,
                new CornerRadii(12), new BorderWidths(1))));
        vbox.setBackground(new Background(new BackgroundFill(Color.WHITE,
                new CornerRadii(12), new Insets(0))));
        vbox.setSpacing(15);
        vbox.setAlignment(Pos.CENTER);
        vbox.setMinSize(330, 200);
        vbox.getChildren().addAll(label, progressIndicator);
        mainPane.setTop(vbox);

        dialog.setScene(scene);
        // Replaces the UNDECORATED style set in the constructor; with a transparent scene fill,
        // only the white 330 by 200 VBox with its 12-pixel rounded corners is visible.
        dialog.initStyle(StageStyle.TRANSPARENT);
        dialog.getScene().setFill(Color.TRANSPARENT);
        dialog.setOnHiding(event -> {
        });
        dialog.show();
    }

    private void setupAnimationThread() {
        // Animate indicator
        animationWorker = new Task() {
            @Override
            protected Object call() throws Exception {
                return true;
            }
        };

        progressIndicator.setProgress(0);
        progressIndicator.progressProperty().unbind();
        // A Task's progress starts at -1 and this task never updates it, so after setProgress(0)
        // the binding brings the indicator back to indeterminate until the worker ends.
        progressIndicator.progressProperty().bind(animationWorker.progressProperty());
        animationWorker.messageProperty().addListener((observable, oldValue, newValue) -> {
        });
        (new Thread(animationWorker)).start();
    }

    private void setupWorkerThread(P parameter, ToIntFunction<P> func) {
        taskWorker = new Task<Integer>() {
            public Integer call() {
                return func.applyAsInt(parameter);
            }
        };
        // Task state handlers run on the JavaFX application thread, so the dialog closes and the
        // list changes on the UI thread. On failure get throws and the exception is rethrown
        // wrapped, so no result is added and the listeners are not called.
        EventHandler<WorkerStateEvent> eh = event -> {
            animationWorker.cancel(true);
            progressIndicator.progressProperty().unbind();
            dialog.close();

            try {
                resultValue = taskWorker.get();
                resultNotificationList.add(resultValue);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        };

        // The same handler serves success and failure, so the dialog closes either way.
        taskWorker.setOnSucceeded(eh);
        taskWorker.setOnFailed(eh);
        (new Thread(taskWorker)).start();
    }

    public Integer getResultValue() {
        return resultValue;
    }
}
