package anf.jfxclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import anf.jfxclient.controllers.JFXClientMainController;
import anf.jfxclient.controllers.modules.ActivatedCertsModuleController;
import anf.jfxclient.controllers.modules.ActivationModuleDataController;
import anf.jfxclient.controllers.modules.ActivationModuleFormatController;
import anf.jfxclient.controllers.modules.CreateCSRController;
import anf.jfxclient.controllers.modules.CreateCSRControllerForm;
import anf.jfxclient.controllers.modules.DownloadModuleController;
import anf.jfxclient.controllers.modules.ExportModuleController;
import anf.jfxclient.controllers.modules.HelpModuleController;
import anf.jfxclient.controllers.shared.LoginPanelController;
import anf.jfxclient.controllers.shared.MessageDialogController;
import anf.jfxclient.controllers.shared.NavigationMenuController;
import anf.jfxclient.controllers.shared.WindowButtonsController;
import anf.jfxclient.controllers.viewController.ViewControllerImpl;
import anf.jfxclient.models.AvailableCertificatesData;
import anf.jfxclient.models.CertAuthData;
import anf.jfxclient.models.CertRequestData;
import anf.jfxclient.models.CertRequestDataTypeEnum;

import de.jensd.fx.glyphs.materialdesignicons.MaterialDesignIconView;

import io.datafx.controller.flow.FlowHandler;
import io.datafx.controller.flow.context.ViewFlowContext;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The older DataFX client as anf.jfxclient.Splash starts it: the splash view, then JFXClientMain's flow of
 * JFXClientMainController with its inner flows; the modules are shown in the activated-certificates flow.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SplashFlowTest {

	private static ViewFlowContext context;
	private static Stage primaryStage;

	@BeforeAll
	static void startSplash() throws Exception {
		try {
			Platform.startup(() -> {
			});
		} catch (IllegalStateException alreadyStarted) {
			// toolkit started by another test
		}
		Platform.setImplicitExit(false);
		// what Splash.main runs on the FX thread; the splash controller shows the main window when its fade ends
		onFx(() -> {
			Method start = Splash.class.getDeclaredMethod("start", Stage.class);
			start.setAccessible(true);
			return start.invoke(null, new Stage());
		});
		primaryStage = (Stage) staticField(JFXClientMain.class, "primaryStage");
		await(() -> primaryStage.isShowing(), "the splash never handed on to the main window");
		context = (ViewFlowContext) staticField(JFXClientMain.class, "context");
	}

	private static <T> T onFx(Callable<T> job) throws Exception {
		FutureTask<T> task = new FutureTask<>(job);
		Platform.runLater(task);
		return task.get(30, TimeUnit.SECONDS);
	}

	private static void await(Callable<Boolean> condition, String failure) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!onFx(condition)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError(failure);
			}
			Thread.sleep(100);
		}
	}

	private static Object staticField(Class<?> owner, String name) throws Exception {
		Field f = owner.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	@SuppressWarnings("unchecked")
	private static <T> T field(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(owner);
	}

	/** The controller now shown by the flow registered under name (as ViewControllerImpl registers them). */
	private static Object controller(String flowName) throws Exception {
		return onFx(() -> ((FlowHandler) context.getRegisteredObject(flowName)).getCurrentViewContext().getController());
	}

	private static Object controller(Class<?> flowController) throws Exception {
		return controller(flowController.getSimpleName().toUpperCase() + "_FLOW");
	}

	private static Object showModule(Class<?> module) throws Exception {
		ViewControllerImpl main = (ViewControllerImpl) controller("MAIN_FLOW");
		onFx(() -> {
			main.navigateToView(ActivatedCertsModuleController.class, module);
			return null;
		});
		return assertInstanceOf(module, controller(ActivatedCertsModuleController.class));
	}

	private static void fire(Object controller, String button) throws Exception {
		ButtonBase b = field(controller, button);
		onFx(() -> {
			b.fire();
			return null;
		});
	}

	private static void assertAllInjected(Object controller) throws Exception {
		for (Field f : controller.getClass().getDeclaredFields()) {
			if (f.isAnnotationPresent(FXML.class)) {
				f.setAccessible(true);
				assertNotNull(f.get(controller), controller.getClass().getSimpleName() + "." + f.getName() + " not injected");
			}
		}
	}

	private static AvailableCertificatesData certificates() {
		return (AvailableCertificatesData) context.getRegisteredObject("AVAILABLE_CERT_DATA");
	}

	private static CertRequestData request(String locator) {
		CertRequestData request = new CertRequestData(new CertAuthData(locator, "", ""), "SSL_DV");
		request.setRequestType(CertRequestDataTypeEnum.PFX);
		return request;
	}

	@Test
	@Order(1)
	void theFlowStartsWithEveryViewLoadingAndInjectingItsIds() throws Exception {
		assertInstanceOf(JFXClientMainController.class, controller("MAIN_FLOW"));
		assertAllInjected(controller("MAIN_FLOW"));
		for (Class<?> inner : List.of(LoginPanelController.class, WindowButtonsController.class,
				NavigationMenuController.class, ActivatedCertsModuleController.class)) {
			assertAllInjected(assertInstanceOf(inner, controller(inner)));
		}
		// the modules read the active request or the request to process from the flow context
		CertRequestData request = request("LOC-VIEWS");
		certificates().setActiveCertRequest(request);
		context.register("CERT_DATA_TO_PROCESS", request);
		try {
			for (Class<?> module : List.of(ActivationModuleDataController.class, ActivationModuleFormatController.class,
					CreateCSRControllerForm.class, CreateCSRController.class, DownloadModuleController.class,
					ExportModuleController.class, MessageDialogController.class, HelpModuleController.class)) {
				assertAllInjected(showModule(module));
			}
		} finally {
			certificates().setActiveCertRequest(null);
			showModule(ActivatedCertsModuleController.class);
		}
	}

	@Test
	@Order(2)
	void helpShowsTheVersionAndTheProxyDialogSetsTheProxy() throws Exception {
		Properties config = new Properties();
		try (InputStream in = ClassLoader.getSystemResourceAsStream("config.properties")) {
			config.load(in);
		}
		HelpModuleController help = (HelpModuleController) showModule(HelpModuleController.class);
		assertEquals(config.getProperty("version"), onFx(() -> ((Label) field(help, "version")).getText()));
		assertEquals(config.getProperty("build.date"), onFx(() -> ((Label) field(help, "productDate")).getText()));

		// setupProxy stores the dialog's values in proxyConfig.txt beside config.properties: a run's own file is kept
		Path proxyConfig = Path.of(ClassLoader.getSystemResource("config.properties").toURI()).resolveSibling("proxyConfig.txt");
		byte[] proxyConfigBytes = Files.isRegularFile(proxyConfig) ? Files.readAllBytes(proxyConfig) : null;
		Files.deleteIfExists(proxyConfig);
		ButtonBase proxyLink = field(help, "proxyLinkHelp");
		Platform.runLater(proxyLink::fire); // the dialog waits for its answer
		try {
			await(() -> proxyDialog() != null, "no proxy dialog");
			onFx(() -> {
				DialogPane pane = proxyDialog();
				Node apply = pane.lookupButton(ButtonType.OK);
				CheckBox useProxy = (CheckBox) pane.lookup(".check-box");
				useProxy.fire();
				assertTrue(apply.isDisabled(), "Apply before host and port");
				List<Node> fields = pane.lookupAll(".text-field").stream().toList();
				TextField host = (TextField) fields.get(0);
				TextField port = (TextField) fields.get(1);
				host.setText("127.0.0.1");
				port.setText("3128x");
				port.fireEvent(new KeyEvent(KeyEvent.KEY_TYPED, "x", "x", KeyCode.UNDEFINED, false, false, false, false));
				assertFalse(apply.isDisabled(), "Apply with host and port");
				assertEquals("3128", port.getText(), "the port takes digits only");
				((Button) apply).fire();
				return null;
			});
			await(() -> proxyDialog() == null, "the proxy dialog stays open");
			assertEquals("127.0.0.1", System.getProperty("https.proxyHost"));
			assertEquals("3128", System.getProperty("http.proxyPort"));
			assertTrue(Files.isRegularFile(proxyConfig), "the proxy settings are stored for the next start");
		} finally {
			Files.deleteIfExists(proxyConfig);
			if (proxyConfigBytes != null) {
				Files.write(proxyConfig, proxyConfigBytes);
			}
			for (String p : List.of("http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort", "java.net.useSystemProxies")) {
				System.clearProperty(p);
			}
		}
	}

	private static DialogPane proxyDialog() {
		return Window.getWindows().stream().filter(Window::isShowing).map(w -> w.getScene().getRoot())
				.filter(DialogPane.class::isInstance).map(DialogPane.class::cast).findFirst().orElse(null);
	}

	@Test
	@Order(3)
	void theMenuSwitchesModulesAndTheWindowButtonsMinimiseAndClose() throws Exception {
		JFXClientMainController main = (JFXClientMainController) controller("MAIN_FLOW");
		WindowButtonsController windowButtons = (WindowButtonsController) controller(WindowButtonsController.class);
		NavigationMenuController menu = (NavigationMenuController) controller(NavigationMenuController.class);

		fire(main, "openPanelButton");
		assertTrue(onFx(() -> ((AnchorPane) field(main, "dataPanel")).isVisible()));
		assertEquals(680.0, onFx(() -> ((AnchorPane) field(main, "windowButtons")).getTranslateX()));
		assertEquals(Color.web("#8e8e8e"), onFx(() -> ((MaterialDesignIconView) field(windowButtons, "closeIcon")).getFill()));

		// the request data and format modules open only for an active request (as fillRequestData notifies the menu)
		assertTrue(onFx(() -> ((Button) field(menu, "dataButton")).isDisabled()));
		certificates().setActiveCertRequest(request("LOC-MENU"));
		try {
			onFx(() -> {
				main.executeHandleAction(NavigationMenuController.class, "notifyActiveCertRequest");
				return null;
			});
			Object[][] buttons = { { "dataButton", ActivationModuleDataController.class },
					{ "createCSRButton", CreateCSRControllerForm.class }, { "helpButton", HelpModuleController.class },
					{ "certsButton", ActivatedCertsModuleController.class } };
			for (Object[] b : buttons) {
				fire(menu, (String) b[0]);
				assertInstanceOf((Class<?>) b[1], controller(ActivatedCertsModuleController.class));
			}
			assertTrue(onFx(() -> ((Button) field(menu, "formatButton")).isDisabled()));
			onFx(() -> {
				main.executeHandleAction(NavigationMenuController.class, "notifyFormatCertRequest");
				return null;
			});
			fire(menu, "formatButton");
			assertInstanceOf(ActivationModuleFormatController.class, controller(ActivatedCertsModuleController.class));
		} finally {
			certificates().setActiveCertRequest(null);
		}

		fire(main, "closePanelButton");
		assertFalse(onFx(() -> ((AnchorPane) field(main, "dataPanel")).isVisible()));
		assertEquals(0.0, onFx(() -> ((AnchorPane) field(main, "windowButtons")).getTranslateX()));
		assertEquals(Color.WHITE, onFx(() -> ((MaterialDesignIconView) field(windowButtons, "closeIcon")).getFill()));

		fire(windowButtons, "minimizeButton");
		assertTrue(onFx(primaryStage::isIconified));

		// closing with another job still running (its thread registered) closes the window and keeps the program
		@SuppressWarnings("unchecked")
		List<String> threads = (List<String>) context.getRegisteredObject("APP_THREADS");
		threads.add("activatePKCS11CertLOC-RUNNING");
		fire(windowButtons, "closeButton");
		assertFalse(onFx(primaryStage::isShowing));
		assertEquals(List.of("activatePKCS11CertLOC-RUNNING"), threads);
	}
}
