/*
 * Command-line entry point: args[0] names the command and args[1] a path that must exist.
 * "tmp-copy", "update" and "update-silent" each run under a single-instance lock made by binding a
 * fixed local port. "check" runs directly and ends the process with its own exit code. TLS is
 * configured before dispatch, and a shutdown hook logs the full argument line when the process
 * ends. Unknown commands and other exceptions end with -1.
 */
package com.renmetia.autoupdate;

import com.renmetia.trust.certs.TrustFactory;

import java.io.File;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AutoupdateCommand {
    /**
     * The copy and update runs each own one fixed port, so a second process of the same kind
     * cannot bind it while the first is running.
     */
    public static final int COPY_PORT = 36745;
    public static final int UPDATE_PORT = 36746;
    public static final int CHECK_PORT = 36747;
    private static final Logger log = LogManager.getLogger(AutoupdateCommand.class);

    public static void main(String[] args) {
        try {
            // With fewer than two arguments, only the usage text is logged, followed by a pause.
            if (args != null && args.length >= 2) {
                File path = new File(args[1]);
                if (path.exists()) {
                    new TrustFactory(true).configureTLS();
                    var command = args[0];
                    Runtime.getRuntime().addShutdownHook(new Thread(() -> log.info("finaliza el proceso: {}", String.join(" ", args))));

                    log.info(System.getenv("PATH"));
                    switch (command) {
                        case "tmp-copy" -> {
                            log.info("ejecutando copia temporal");
                            lock(COPY_PORT, () -> AutoupdateCopy.launch(args[1]));
                        }
                        case "update", "update-silent" -> {
                            log.info("ejecutando actualizacion {}", command);
                            lock(UPDATE_PORT, () -> AutoupdateApplicationExecutor.executeUpdateApplication(args));
                        }
                        case "check" -> {
                            log.info("ejecutando comprobacion");
                            AutoupdateCheck.checkUpdate(path, args);
                        }
                        // The exception thrown here reaches the outer catch, so an unknown command
                        // exits with -1.
                        default -> {
                            throw new IllegalArgumentException("Unexpected value: " + command);
                        }
                    }
                } else {
                    log.warn("la ruta no existe o no es un directorio: {}", path);
                }
            } else {
                printUsage();
            }
        } catch (Exception e) {
            log.error("autoupdate command error", e);
            System.exit(-1);
        }

    }

    /**
     * After logging the usage, creates a fixed error folder on drive C and waits five seconds
     * before returning.
     */
    private static void printUsage() {
        log.warn("Forma de utilizar:\npara actualizar:              update <path>\npara realizar copia temporal: tmp-copy <path>");

        try {
            new File("C:\\autoupdate-temp\\error").mkdirs();
            TimeUnit.SECONDS.sleep(5);
        } catch (InterruptedException ignored) {

        }
    }

    /**
     * The ServerSocket stays open for the whole action and is closed by try-with-resources, so the
     * port works as a lock. Application.launch blocks until the window closes, so an "update" run
     * keeps the lock for its full length. Any failure to bind, such as a port already in use,
     * becomes a RuntimeException saying another process is running. Exceptions from the action
     * itself are only logged.
     */
    private static void lock(int port, Runnable action) {
        log.info("locking {}", port);
        try (var socket = new ServerSocket(port)) {
            log.info("locked ok {}", socket.getLocalPort());
            try {
                action.run();
            } catch (Exception e) {
                log.error("error en la accion de autoupdate", e);
            }
        } catch (Exception e) {
            throw new RuntimeException("ya hay otro proceso del autoupdate en ejecucion por el puerto " + port);
        }
    }

}
