/*
 * Checks how the program's views are wired. Each FXML view loaded with the controller
 * StartCertManager creates for it must bind to that instance and get every @FXML field injected.
 * The content view's module buttons must switch the module shown. A module counts as shown when
 * one of its injected nodes sits under the single child of its owner's contentPane, which
 * awaitModule polls for.
 */
package com.renmetia.certmanager;

import static anf.jfxclient.FxTests.field;
import static anf.jfxclient.FxTests.onFx;
import static anf.jfxclient.FxTests.startFx;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import anf.jfxclient.models.AvailableCertificatesData;
import anf.jfxclient.models.CertAuthData;
import anf.jfxclient.models.CertRequestData;
import anf.jfxclient.resourceBundle.ResourceBundleManager;

import com.renmetia.certmanager.ui.builder.ViewController;
import com.renmetia.certmanager.ui.controller.AbstractController;
import com.renmetia.certmanager.ui.controller.ActivatedCertsController;
import com.renmetia.certmanager.ui.controller.ContentController;
import com.renmetia.certmanager.ui.controller.CreateCSRController;
import com.renmetia.certmanager.ui.controller.HelpController;
import com.renmetia.certmanager.ui.controller.MainViewController;
import com.renmetia.certmanager.ui.controller.RequestDataController;
import com.renmetia.certmanager.ui.controller.SplashController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class StartCertManagerViewsTest {

	@BeforeAll
	static void toolkit() {
		startFx();
	}

	@SuppressWarnings("unchecked")
	private static Map<String, AbstractController> startControllers() throws Exception {
		// loadControllers is private, so it is reached by reflection; the map's keys are view
		// paths.
		Method load = StartCertManager.class.getDeclaredMethod("loadControllers");
		load.setAccessible(true);
		return (Map<String, AbstractController>) load.invoke(new StartCertManager());
	}

	private static void assertAllInjected(Object controller) throws Exception {
		// Only fields declared on the controller's own class are checked, so inherited @FXML
		// fields are not.
		for (Field f : controller.getClass().getDeclaredFields()) {
			if (f.isAnnotationPresent(FXML.class)) {
				f.setAccessible(true);
				assertNotNull(f.get(controller), controller.getClass().getSimpleName() + "." + f.getName() + " not injected");
			}
		}
	}

	@Test
	void eachViewLoadsWithItsControllerInstanceAndInjectsEveryField() throws Exception {
		for (Map.Entry<String, AbstractController> e : startControllers().entrySet()) {
			AbstractController controller = e.getValue();
			Object loaded = onFx(() -> {
				FXMLLoader loader = new FXMLLoader(getClass().getClassLoader().getResource(e.getKey()),
						ResourceBundleManager.getApplicationBundle());
				// The factory hands back the existing controller for any type asked for, so the
				// loader must bind the view to that instance, which assertSame checks under the
				// view's path.
				loader.setControllerFactory(type -> controller);
				loader.load();
				return loader.getController();
			});
			assertSame(controller, loaded, e.getKey());
			assertAllInjected(controller);
		}
		// The splash view is loaded with a controller the loader creates from the FXML, then
		// checked the same way.
		SplashController splash = onFx(() -> {
			FXMLLoader loader = new FXMLLoader(getClass().getClassLoader().getResource("manager/views/splash.fxml"),
					ResourceBundleManager.getApplicationBundle());
			loader.load();
			return loader.getController();
		});
		assertAllInjected(splash);
	}

	/** Waits until the content pane of owner shows the view holding the module's injected node. */
	private static void awaitModule(AbstractController owner, AbstractController module, String node) throws Exception {
		// Polls for up to 30000 ms at 200 ms steps, reading the scene graph on the FX thread.
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			boolean shown = onFx(() -> {
				StackPane contentPane = (StackPane) field(owner, "contentPane");
				// Not shown while the pane or the module node is still uninjected, or while the
				// pane holds anything other than exactly one view.
				if (contentPane == null || field(module, node) == null || contentPane.getChildren().size() != 1) {
					return false;
				}
				Node shownView = contentPane.getChildren().get(0);
				// Walks up the parents of the module node; it is shown only if one of them is the
				// pane's single view.
				for (Parent p = ((Node) field(module, node)).getParent(); p != null; p = p.getParent()) {
					if (p == shownView) {
						return true;
					}
				}
				return false;
			});
			if (shown) {
				return;
			}
			Thread.sleep(200);
		}
		throw new AssertionError(module.getClass().getSimpleName() + " not shown");
	}

	@Test
	void mainNavigatesToContentAndTheModuleButtonsSwitchModules() throws Exception {
		Map<String, AbstractController> controllers = startControllers();
		ViewController viewController = new ViewController(controllers);
		viewController.getContext().register("SMARTCARD_ACTIVATION", false);
		Stage stage = onFx(Stage::new);
		viewController.start(stage, MainViewController.class);

		MainViewController main = (MainViewController) controllers.get("manager/views/main.fxml");
		ContentController content = (ContentController) controllers.get("manager/views/content.fxml");
		awaitModule(main, content, "topPanel");
		// The stage's root must be the main view's root pane.
		assertTrue(onFx(() -> stage.getScene().getRoot() == main.rootPane()));
		awaitModule(content, controllers.get("manager/views/activated_certs_module.fxml"), "certsTable");

		// the request data module opens only for an active request
		Button dataButton = (Button) field(content, "dataButton");
		assertTrue(onFx(dataButton::isDisabled));
		((AvailableCertificatesData) viewController.getContext().getRegisteredObject("AVAILABLE_CERT_DATA"))
				.setActiveCertRequest(new CertRequestData(new CertAuthData("LOC-TEST", "", ""), "SSL_DV"));

		// Each row gives a button field, the module class it must show and an injected node of
		// that module; two modules use a node named categoriesList, so each match must also be
		// under the shown view.
		Object[][] buttons = { { "certsButton", ActivatedCertsController.class, "certsTable" },
				{ "dataButton", RequestDataController.class, "categoriesList" },
				{ "helpButton", HelpController.class, "version" },
				{ "createCSRButton", CreateCSRController.class, "categoriesList" } };
		for (Object[] b : buttons) {
			Button button = (Button) field(content, (String) b[0]);
			onFx(() -> {
				button.fire();
				return null;
			});
			AbstractController module = controllers.values().stream().filter(((Class<?>) b[1])::isInstance).findFirst().get();
			awaitModule(content, module, (String) b[2]);
		}
		// The stage is closed on the FX thread, as JavaFX requires.
		onFx(() -> {
			stage.close();
			return null;
		});
	}
}
