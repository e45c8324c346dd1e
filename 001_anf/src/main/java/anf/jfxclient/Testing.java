/*
 * Starts the JavaFX wrapper with an invisible utility stage, registers URL auth info for the local
 * host address, and builds the main window directly inside the wrapper callback.
 */
package anf.jfxclient;

import com.renmetia.cryptotoken.ANFControl;
import com.renmetia.javafx.wrapper.JavaFxFacade;

import java.net.InetAddress;

import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class Testing {

    public static void main(String[] args) {
        System.out.println("ok");
        JavaFxFacade.execute(false, (stage) -> {
            stage.initStyle(StageStyle.UTILITY);
            stage.setOpacity(0);

            try {
                ANFControl.get().getCredentialsController().setUrlAuthInfo(null, "CertificateManager", "1.0", InetAddress.getLocalHost().getHostAddress());
                JFXClientMain.initStage();
            } catch (Exception ex) {
                // initStage wraps its failures in RuntimeException, which lands here and is only
                // printed.
                ex.printStackTrace();
            }
            return null;
        });
    }
}
