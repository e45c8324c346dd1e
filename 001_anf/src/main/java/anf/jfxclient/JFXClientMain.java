/*
 * Builds the main window once and lets other threads wait for the result before showing it.
 * initStage assembles a DataFX flow rooted at JFXClientMainController inside a fading container
 * and puts its view in a scene on the shared static stage. It records the outcome in start.
 * waitStart blocks on the same lock until that outcome exists, and show decorates and displays the
 * stage. All three synchronize on lock, and the expected order is initStage, waitStart, show.
 */
package anf.jfxclient;

import anf.jfxclient.controllers.JFXClientMainController;
import anf.jfxclient.log4j.Log4jFacade;
import anf.jfxclient.resourceBundle.ResourceBundleManager;
import anf.jfxclient.setupLauncher.AppSetupLauncher;
import anf.jfxclient.ui.UndecoratedPanel;

import io.datafx.controller.ViewConfiguration;
import io.datafx.controller.flow.Flow;
import io.datafx.controller.flow.FlowHandler;
import io.datafx.controller.flow.container.AnimatedFlowContainer;
import io.datafx.controller.flow.container.ContainerAnimations;
import io.datafx.controller.flow.context.ViewFlowContext;

import javafx.scene.Scene;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JFXClientMain {

    private static final Logger log = LogManager.getLogger(JFXClientMain.class);

    /**
     * Created when the class is initialized, so whichever call first touches this class decides
     * the thread on which this Stage is constructed.
     */
    private static Stage primaryStage = new Stage();

    private static ViewFlowContext context = new ViewFlowContext();
    private static final Object lock = new Object();
    /**
     * Build outcome guarded by lock: null while initStage has not finished, true after success,
     * false after an Exception.
     */
    private static Boolean start = null;

    public static void init() {
    }

    public static void initStage() {

        synchronized (lock) {
            try {
                AppSetupLauncher.setup(primaryStage, context);
                final Flow flow = new Flow(JFXClientMainController.class);

                AnimatedFlowContainer container = new AnimatedFlowContainer(Duration.millis(300), ContainerAnimations.FADE);
                final ViewConfiguration viewConfiguration = new ViewConfiguration();
                viewConfiguration.setResources(ResourceBundleManager.getApplicationBundle());

                final FlowHandler flowHandler = new FlowHandler(flow, context, viewConfiguration);

                context.register("MAIN_FLOW", flowHandler);

                flowHandler.start(container);

                UndecoratedPanel.setUndecoratedPanelDragBehavior(primaryStage, container.getView());

                container.getView().setStyle("-fx-background-color: transparent;");
                final Scene scene = new Scene(container.getView());

                UndecoratedPanel.setUndecoratedSceneLook(scene, primaryStage);
                start = true;
            } catch (Exception e) {
                start = false;
                Log4jFacade.logException(JFXClientMain.class, "Exception occurred", e);
                throw new RuntimeException(e);
            } finally {
                // Runs after both the normal and the Exception path have set start, so waiters in
                // waitStart wake in either case.
                log.info("lock.notifyAll()");
                lock.notifyAll();
            }
        }

    }

    public static void waitStart() {
        try {
            log.info("waiting for lock");

            synchronized (lock) {
                // A loop rather than a single wait, because wait can return without a notify; it
                // keeps waiting until initStage has stored an outcome.
                while (start == null) {
                    lock.wait();
                }
            }
            log.info("wait end, start " + start);
            // A failed build ends the whole process with exit status -1.
            if (!start) {
                System.exit(-1);
            }
        } catch (InterruptedException e) {
            // An interrupt is only logged, and the method then returns without checking start.
            log.error("error de lock", e);
        }
    }

    public static void show() {
        log.info("synchronized lock");
        synchronized (lock) {
            log.info("inside synchronized lock");
            // Decoration, centering and the exit-on-close handler are applied only while the stage
            // is hidden, so calling this on a visible stage just calls show again.
            if (!primaryStage.isShowing()) {
                UndecoratedPanel.setUndecoratedStageLook(primaryStage);
                primaryStage.centerOnScreen();
                primaryStage.setOnCloseRequest(ev -> System.exit(0));
            }
            log.info("primaryStage.show();");
            primaryStage.show();
        }
    }

}
