/*
 * Runs caller-supplied functions on the JavaFX application thread and hands the result back to the
 * calling thread. The first call to execute starts the JavaFX application on its own thread and
 * waits until start() has stored the primary stage and built a hidden one-pixel modal helper
 * stage. Each execute queues the function with Platform.runLater, passes it the helper stage, and
 * blocks on a latch until it finishes.
 */
package com.renmetia.javafx.wrapper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.apache.logging.log4j.LogManager;

public class JavaFxFacade {
    private static volatile Stage thePrimaryStage=null;
    private static Stage secondStage;
    private static Object lock=new Object();
    static {
        // Keeps the JavaFX runtime alive after the last window closes, so the helper stage can be
        // shown and closed many times.
        Platform.setImplicitExit(false);
    }
    
    
    public static void setThePrimaryStage(Stage thePrimaryStage) {
        JavaFxFacade.thePrimaryStage = thePrimaryStage;
        // invisible, tiny modal helper stage handed to the executed functions
        secondStage = new Stage();
        secondStage.initOwner(thePrimaryStage);
        secondStage.initStyle(StageStyle.UTILITY);
        secondStage.setOpacity(0);
        secondStage.setAlwaysOnTop(true);
        secondStage.initModality(Modality.WINDOW_MODAL);
        secondStage.setWidth(1);
        secondStage.setHeight(1);
        secondStage.sizeToScene();
        secondStage.centerOnScreen();
        secondStage.setMaximized(false);
        // Wakes callers blocked in waitForStage; both stage fields are set before this, so a woken
        // caller sees them once it retakes the lock.
        notifyStage();
    }
    
    /**
     * Synchronized so that concurrent first callers launch only one application; later callers
     * block here, then find the stage already set.
     */
    private static synchronized void ensureOneThread(){
        if(thePrimaryStage==null){
            startJavaFxThread();
            waitForStage();
        }
    }

    private static void waitForStage() {
        synchronized (lock) {
            // The loop rechecks the field, so a spurious wakeup or an interrupt goes back to
            // waiting; interrupts are only logged.
            while (thePrimaryStage == null) {
                try {
                    lock.wait();
                    System.out.println("stage created");
                } catch (InterruptedException ex) {
                    LogManager.getLogger(JavaFxFacade.class.getName()).error(ex);
                }
            }
        }
    }

    private static void startJavaFxThread() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // launch blocks until the JavaFX runtime exits, so it needs its own thread.
                    JavaFxContainer.launch(JavaFxContainer.class, new String[0]);
                } catch (Throwable ex) {
                    LogManager.getLogger(JavaFxFacade.class.getName()).catching(ex);
                }
            }
        }).start();
    }

    public static <T> T execute(Function<Stage, T> f) {
        return execute(true, f);
    }

    /**
     * Must not be called on the JavaFX application thread: the queued runnable would sit behind
     * latch.await and never run.
     */
    public static <T> T execute(boolean show, Function<Stage, T> f) {
        ensureOneThread();
        CountDownLatch latch = new CountDownLatch(1);
        AtomicReference<T> result = new AtomicReference<>();
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                if(show)
                    secondStage.show();
                try {
                    result.set(f.apply(secondStage));
                } finally {
                if (show) {
                    secondStage.close();
                }
                try {
                        TimeUnit.MILLISECONDS.sleep(500);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                    latch.countDown();
                }
            }
        });
        try {
            latch.await();
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        // This is null when f threw or the wait was interrupted.
        return result.get();
    }

    public static class JavaFxContainer extends Application {
        @Override
        public void start(Stage primaryStage) throws Exception {
            setThePrimaryStage(primaryStage);
        }

    }

    public static Stage getPrimaryStage() {
        return thePrimaryStage;
    }

    private static void notifyStage() {
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    public static void exit() {
        Platform.exit();
    }
}
