/*
 * Drives the help view and the main window on the JavaFX toolkit to check two things. First, proxy
 * settings entered in the help module's dialog are written to proxyConfig.txt beside
 * config.properties, applied as system properties, and read again by the launcher's startup proxy
 * step. Second, each language menu item rebuilds the window with texts from the matching bundle.
 * Results that appear asynchronously are polled with await, and both tests put back the files,
 * system properties and language they change in finally blocks.
 */
package com.renmetia.certmanager.ui.controller;

import static anf.jfxclient.FxTests.field;
import static anf.jfxclient.FxTests.onFx;
import static anf.jfxclient.FxTests.startFx;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import anf.jfxclient.resourceBundle.ResourceBundleManager;
import anf.jfxclient.setupLauncher.AppSetupLauncher;

import com.renmetia.certmanager.StartCertManager;
import com.renmetia.certmanager.ui.builder.ViewBuilder;
import com.renmetia.certmanager.ui.builder.ViewController;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The help module (version, proxy settings kept for the next start) and the main window's language buttons. */
class HelpLanguageTest {

	/**
	 * These are cleared before the simulated restart, so any proxy value seen afterwards can only
	 * come from proxyConfig.txt. They are cleared again at the end so later tests in the same JVM
	 * start without a proxy.
	 */
	private static final String[] PROXY_PROPERTIES = { "http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort",
			"java.net.useSystemProxies" };

	@BeforeAll
	static void toolkit() {
		startFx();
	}

	/**
	 * Runs the callable on the FX thread up to 150 times, 200 ms apart (about 30 s), and returns
	 * its first non-null result; null means "not yet". Conditions are therefore written as `? true
	 * : null`. Throws AssertionError when time runs out.
	 */
	private static <T> T await(Callable<T> shown) throws Exception {
		for (int i = 0; i < 150; i++) {
			T found = onFx(shown);
			if (found != null) {
				return found;
			}
			Thread.sleep(200);
		}
		throw new AssertionError("not shown");
	}

	@Test
	void proxySettingsSavedInHelpAreAppliedAndReadAgainAtStart() throws Exception {
		// new File(URI) needs a file: URL, so config.properties must be on the classpath as a
		// plain file, not inside a jar; its folder is where the proxy file is looked for.
		File config = new File(ClassLoader.getSystemResource("config.properties").toURI());
		File proxyConfig = new File(config.getParentFile(), "proxyConfig.txt");
		byte[] configBytes = Files.readAllBytes(config.toPath());
		byte[] proxyConfigBytes = proxyConfig.isFile() ? Files.readAllBytes(proxyConfig.toPath()) : null; // a run's own settings
		// Deleted so the wait further down can only succeed on a file written by this run.
		proxyConfig.delete();
		Properties configProperties = new Properties();
		configProperties.load(new FileInputStream(config));
		Map<String, AbstractController> controllers = new TreeMap<>(Map.of("manager/views/help.fxml", new HelpController()));
		try {
			// Only the help view's controller is registered, and both callbacks are no-ops, so the
			// view is built on its own outside the main window.
			Parent help = onFx(() -> new ViewBuilder(controllers).createView("manager/views/help.fxml", HelpController.class,
					ResourceBundleManager.getApplicationBundle(), c -> {
					}, c -> null).getView());
			assertEquals(configProperties.getProperty("version"), ((Label) help.lookup("#version")).getText());

			// Fired with runLater instead of onFx so this thread does not wait for the handler;
			// the dialog is then found by polling open windows for a scene whose root is a
			// DialogPane.
			Platform.runLater(() -> ((Hyperlink) help.lookup("#proxyLinkHelp")).fire());
			DialogPane dialog = await(() -> Window.getWindows().stream().filter(w -> w.getScene() != null && w.getScene().getRoot() instanceof DialogPane)
					.map(w -> (DialogPane) w.getScene().getRoot()).findFirst().orElse(null));
			onFx(() -> {
				// The first text field is taken as the host and its sibling at index 1 as the
				// port; firing the first check box is what makes useProxy read "true" below.
				TextField host = (TextField) dialog.getContent().lookup(".text-field");
				host.setText("proxy.example.test");
				((TextField) host.getParent().getChildrenUnmodifiable().get(1)).setText("3128");
				((CheckBox) dialog.getContent().lookup(".check-box")).fire();
				((Button) dialog.lookupButton(ButtonType.OK)).fire();
				return null;
			});
			// Waits for both the file and http.proxyHost, since saving and applying are checked
			// separately below.
			await(() -> proxyConfig.isFile() && System.getProperty("http.proxyHost") != null ? proxyConfig : null);
			// config.properties must be byte-for-byte unchanged: the proxy settings go only to the
			// side file.
			assertArrayEquals(configBytes, Files.readAllBytes(config.toPath()));
			Properties saved = new Properties();
			saved.load(new FileInputStream(proxyConfig));
			assertEquals("proxy.example.test:3128:true", saved.getProperty("host") + ":" + saved.getProperty("port") + ":"
					+ saved.getProperty("useProxy"));
			assertEquals("proxy.example.test:3128", System.getProperty("https.proxyHost") + ":" + System.getProperty("https.proxyPort"));

			// the next start
			for (String property : PROXY_PROPERTIES) {
				System.clearProperty(property);
			}
			// The launcher's private static setupProxySetting is invoked reflectively, as at
			// start-up, with all proxy properties cleared, so it must rebuild them from
			// proxyConfig.txt.
			Method startProxy = AppSetupLauncher.class.getDeclaredMethod("setupProxySetting");
			startProxy.setAccessible(true);
			startProxy.invoke(null);
			assertEquals("proxy.example.test:3128", System.getProperty("http.proxyHost") + ":" + System.getProperty("http.proxyPort"));
		} finally {
			// A proxy file present before the test is restored with its saved bytes; otherwise
			// none is left behind.
			proxyConfig.delete();
			if (proxyConfigBytes != null) {
				Files.write(proxyConfig.toPath(), proxyConfigBytes);
			}
			Files.write(config.toPath(), configBytes);
			for (String property : PROXY_PROPERTIES) {
				System.clearProperty(property);
			}
		}
	}

	@SuppressWarnings("unchecked")
	@Test
	void eachLanguageButtonSwitchesTheWindowsTextsAndTheSupportPhoneShowsInSpanishAndCatalan() throws Exception {
		// The private loadControllers is invoked reflectively to get the same controller map the
		// program builds, keyed by FXML path.
		Method load = StartCertManager.class.getDeclaredMethod("loadControllers");
		load.setAccessible(true);
		Map<String, AbstractController> controllers = (Map<String, AbstractController>) load.invoke(new StartCertManager());
		MainViewController main = (MainViewController) controllers.get("manager/views/main.fxml");
		ContentController content = (ContentController) controllers.get("manager/views/content.fxml");
		HelpController help = (HelpController) controllers.get("manager/views/help.fxml");
		ViewController viewController = new ViewController(controllers);
		viewController.getContext().register("SMARTCARD_ACTIVATION", false);
		Stage stage = onFx(Stage::new);
		viewController.start(stage, MainViewController.class);
		try {
			// Each pair is a MenuItem field on the main controller and the locale language whose
			// bundle holds the expected texts.
			String[][] buttons = { { "esLocalButton", "es" }, { "frLocalButton", "fr" }, { "catLocalButton", "ca" },
					{ "itLocalButton", "it" }, { "enLocalButton", "en" }, { "deLocalButton", "de" } };
			for (String[] button : buttons) {
				// Switching language replaces the stage's scene, so the scene from before the
				// click is kept for the wait below.
				Scene before = await(stage::getScene);
				await(() -> field(content, "helpButton") != null ? true : null);
				onFx(() -> {
					((MenuItem) field(main, button[0])).fire();
					return null;
				});
				ResourceBundle texts = ResourceBundle.getBundle("bundles.applicationBundle", new Locale(button[1]));
				// Waits for a new scene and for the help button to be part of it, so the texts
				// read next come from the rebuilt views and not from the old scene.
				await(() -> stage.getScene() != before && ((Button) field(content, "helpButton")).getScene() == stage.getScene() ? true
						: null);
				assertEquals(texts.getString("language"), onFx(() -> ((MenuButton) field(main, "localButton")).getText()));
				assertEquals(texts.getString("helpModule"), onFx(() -> ((Button) field(content, "helpButton")).getText()));

				onFx(() -> {
					((Button) field(content, "helpButton")).fire();
					return null;
				});
				Label phone = await(() -> field(help, "helpPhone") != null && ((Label) field(help, "helpPhone")).getScene() == stage.getScene()
						? (Label) field(help, "helpPhone")
						: null);
				// The phone label must be visible only for es and ca; the language is the failure
				// message, to show which button failed.
				assertEquals(button[1].equals("es") || button[1].equals("ca"), onFx(phone::isVisible), button[1]);
			}
		} finally {
			// Puts the JVM default language back so later tests do not inherit the last language
			// clicked (de).
			ResourceBundleManager.setLanguage(Locale.getDefault().getLanguage());
			onFx(() -> {
				stage.close();
				return null;
			});
		}
	}
}
