/*
 * Runs the client's start-up steps in a fixed order: storing the stage and flow context, calling
 * the auto-updater, configuring the on-screen keyboard, registering the Bouncy Castle provider and
 * alias use for PFX tokens, registering shared values in the flow context, and configuring the
 * proxy from an optional properties file.
 */
package anf.jfxclient.setupLauncher;

import anf.jfxclient.autoupdate.AutoUpdateExecutor;
import anf.jfxclient.log4j.Log4jFacade;
import anf.jfxclient.proxy.ProxyManager;
import anf.jfxclient.util.CompilationDataUtil;

import com.renmetia.cert.utils.AgregarProveedor;
import com.renmetia.cryptotoken.tkmanager.TKManagerPFX;
import com.renmetia.cryptotoken.ui.keyboard.KeyBoard;
import com.renmetia.cryptotoken.ui.keyboard.handler.KeyBoardHandler;
import com.renmetia.cryptotoken.ui.keyboard.handler.auth.PINConfig;

import io.datafx.controller.flow.context.ViewFlowContext;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Properties;

import javafx.application.Platform;
import javafx.stage.Stage;

public class AppSetupLauncher {

    private static Stage primaryStage;
    private static ViewFlowContext context;

    public static void setup(Stage pPrimaryStage, ViewFlowContext pContext) {
        // The fields are assigned first because the keyboard and context steps read them.
        primaryStage = pPrimaryStage;
        context = pContext;
        // Keeps the JavaFX runtime running after the last window closes.
        Platform.setImplicitExit(false);
        AutoUpdateExecutor.executeAutoUpdate();
        setupSecurityKeyBoard();
        setupANFCertCreatorParams();
        setupContextRegisterVariables();
        setupProxySetting();
    }

    private static void setupSecurityKeyBoard() {
        KeyBoard.setPrimaryStage(primaryStage);
        KeyBoardHandler.setPINConfig(PINConfig.DONT_ERASE);
    }

    private static void setupANFCertCreatorParams() {
        AgregarProveedor.agregarBouncyCastleProvider();
        TKManagerPFX.setUseAlias(true);
    }

    private static void setupContextRegisterVariables() {
        // Registers the stage, a smart card activation flag starting at false, and a thread-name
        // list starting with "main" under fixed keys.
        context.register("PRIMARY_STAGE", primaryStage);
        context.register("SMARTCARD_ACTIVATION", false);
        ArrayList<String> threadsNames = new ArrayList<>();
        threadsNames.add("main");
        context.register("APP_THREADS", threadsNames);
    }

    private static void setupProxySetting() {
        Properties prop = new Properties();
        // proxyConfig.txt is read from the system class loader as properties with keys useProxy,
        // host, port, user and pass; useProxy counts as true only for a case-insensitive "true",
        // so a missing key means system proxies.
        InputStream resource = ClassLoader.getSystemResourceAsStream("proxyConfig.txt");
        if (resource != null) {
            try {
                prop.load(resource);
                ProxyManager.configureProxy(Boolean.parseBoolean(prop.getProperty("useProxy")), prop.getProperty("host"), prop.getProperty("port"), prop.getProperty("user"), prop.getProperty("pass"));
            } catch (IOException e) {
                Log4jFacade.logException(CompilationDataUtil.class, e.getMessage(), e);
            }
        } else {
            // Without the file the system proxies are used, and the empty strings go unused on
            // that path.
            ProxyManager.configureProxy(false, "", "", "", "");
        }
    }
}
