package anf.jfxclient;

import static anf.jfxclient.FxTests.answer;
import static anf.jfxclient.FxTests.await;
import static anf.jfxclient.FxTests.field;
import static anf.jfxclient.FxTests.onFx;
import static anf.jfxclient.FxTests.startFx;
import static anf.jfxclient.FxTests.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import anf.jfxclient.api.ActivatorPFX;
import anf.jfxclient.api.CertRequestDataBuilder;
import anf.jfxclient.api.IssuedCertDownloader;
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
import anf.jfxclient.controllers.visualComponents.UnmaskedPasswordField;
import anf.jfxclient.models.AvailableCertificatesData;
import anf.jfxclient.models.CertAuthData;
import anf.jfxclient.models.CertRequestData;
import anf.jfxclient.models.CertRequestDataTypeEnum;
import anf.jfxclient.models.CertState;
import anf.jfxclient.resourceBundle.ResourceBundleManager;
import anf.jfxclient.ui.formInputs.ControlContainerObject;
import anf.jfxclient.ui.formInputs.FormGenerator;

import de.jensd.fx.glyphs.materialdesignicons.MaterialDesignIconView;

import io.datafx.controller.flow.FlowHandler;
import io.datafx.controller.flow.context.ViewFlowContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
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
import org.junit.jupiter.api.io.TempDir;

import stubs.ra.RaStandIn;
import stubs.testca.TestCA;

/**
 * The older DataFX client as anf.jfxclient.Splash starts it: the splash view, then JFXClientMain's flow of
 * JFXClientMainController with its inner flows; the modules are shown in the activated-certificates flow.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SplashFlowTest {

	/**
	 * Password of every PFX the tests create, type into dialogs and open in chain().
	 */
	private static final String PIN = "pfx-1234";
	private static ViewFlowContext context;
	private static Stage primaryStage;

	@BeforeAll
	static void startSplash() throws Exception {
		RaStandIn.server();
		// startFx tolerates a toolkit already started by another test class in the same JVM.
		startFx();
		// what Splash.main runs on the FX thread; the splash controller shows the main window when its fade ends
		onFx(() -> {
			// start is a private static method, so it is invoked reflectively with a null
			// receiver; the new Stage is created inside onFx because stages can only be made on
			// the FX thread.
			Method start = Splash.class.getDeclaredMethod("start", Stage.class);
			start.setAccessible(true);
			return start.invoke(null, new Stage());
		});
		// The field may still hold a window that is not showing, hence the wait for isShowing
		// before the context is read.
		primaryStage = (Stage) staticField(JFXClientMain.class, "primaryStage");
		await(() -> primaryStage.isShowing(), "the splash never handed on to the main window");
		context = (ViewFlowContext) staticField(JFXClientMain.class, "context");
	}

	private static Object staticField(Class<?> owner, String name) throws Exception {
		Field f = owner.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	/** The controller now shown by the flow registered under name (as ViewControllerImpl registers them). */
	private static Object controller(String flowName) throws Exception {
		// Must run on the FX thread, hence onFx; the registered object under each flow name is the
		// FlowHandler whose current view holds the controller.
		return onFx(() -> ((FlowHandler) context.getRegisteredObject(flowName)).getCurrentViewContext().getController());
	}

	/** The module the activated-certificates flow shows now (on the FX thread). */
	private static Object module() {
		// Unlike controller(String), this does not switch threads, so it is only called from await
		// conditions, which already run on the FX thread.
		return ((FlowHandler) context.getRegisteredObject("ACTIVATEDCERTSMODULECONTROLLER_FLOW")).getCurrentViewContext().getController();
	}

	private static Object controller(Class<?> flowController) throws Exception {
		// The flow name is derived from the class, e.g. LoginPanelController gives
		// "LOGINPANELCONTROLLER_FLOW".
		return controller(flowController.getSimpleName().toUpperCase() + "_FLOW");
	}

	/**
	 * Replaces the content of the activated-certificates flow with the given module and returns
	 * its controller, already checked to be of that class.
	 */
	private static Object showModule(Class<?> module) throws Exception {
		ViewControllerImpl main = (ViewControllerImpl) controller("MAIN_FLOW");
		onFx(() -> {
			main.navigateToView(ActivatedCertsModuleController.class, module);
			return null;
		});
		return assertInstanceOf(module, controller(ActivatedCertsModuleController.class));
	}

	private static void fire(Object controller, String button) throws Exception {
		// Typed as ButtonBase so both buttons and hyperlinks can be fired; onFx waits until the
		// handler has returned, so this helper must not be used for actions that open a modal
		// dialog.
		ButtonBase b = field(controller, button);
		onFx(() -> {
			b.fire();
			return null;
		});
	}

	private static void assertAllInjected(Object controller) throws Exception {
		for (Field f : controller.getClass().getDeclaredFields()) {
			// Only @FXML fields are checked; a null one means the FXML has no node with that id.
			if (f.isAnnotationPresent(FXML.class)) {
				f.setAccessible(true);
				assertNotNull(f.get(controller), controller.getClass().getSimpleName() + "." + f.getName() + " not injected");
			}
		}
	}

	private static void typed(Node node) {
		// setText fires no key event, so views that react to typing get an empty KEY_TYPED to run
		// their handlers.
		Event.fireEvent(node, new KeyEvent(KeyEvent.KEY_TYPED, "", "", KeyCode.UNDEFINED, false, false, false, false));
	}

	private static CertState state(String locator) {
		// Throws if the locator is not held; inside await that counts as "not yet".
		return certificates().getCertRequestDataByLocator(locator).getCertState();
	}

	/** The certificates of the PFX's key entry. */
	private static List<Certificate> chain(File pfx) throws Exception {
		// Opens the PFX with PIN and returns the chain of its first key entry, or an empty list if
		// it holds none; the tests read one certificate before the issue and two after the
		// download.
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(pfx)) {
			store.load(in, PIN.toCharArray());
		}
		for (String alias : Collections.list(store.aliases())) {
			if (store.isKeyEntry(alias)) {
				return List.of(store.getCertificateChain(alias));
			}
		}
		return List.of();
	}

	private static AvailableCertificatesData certificates() {
		return (AvailableCertificatesData) context.getRegisteredObject("AVAILABLE_CERT_DATA");
	}

	private static CertRequestData request(String locator) {
		// A locator with empty codes, profile SSL_DV and type PFX is enough for the modules to
		// load their views, not for the RA to find anything.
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
		// Some modules read the request to process from the context instead of the active request,
		// so both are set before the modules are shown.
		context.register("CERT_DATA_TO_PROCESS", request);
		try {
			for (Class<?> module : List.of(ActivationModuleDataController.class, ActivationModuleFormatController.class,
					CreateCSRControllerForm.class, CreateCSRController.class, DownloadModuleController.class,
					ExportModuleController.class, MessageDialogController.class, HelpModuleController.class)) {
				assertAllInjected(showModule(module));
			}
		} finally {
			// Later tests assume no active request and the certificates module in front.
			certificates().setActiveCertRequest(null);
			showModule(ActivatedCertsModuleController.class);
		}
	}

	@Test
	@Order(2)
	void helpShowsTheVersionAndTheProxyDialogSetsTheProxy() throws Exception {
		Properties config = new Properties();
		// The expected version and build date come from the same config.properties the help module
		// reads.
		try (InputStream in = ClassLoader.getSystemResourceAsStream("config.properties")) {
			config.load(in);
		}
		HelpModuleController help = (HelpModuleController) showModule(HelpModuleController.class);
		assertEquals(config.getProperty("version"), onFx(() -> ((Label) field(help, "version")).getText()));
		assertEquals(config.getProperty("build.date"), onFx(() -> ((Label) field(help, "productDate")).getText()));

		// setupProxy stores the dialog's values in proxyConfig.txt beside config.properties: a run's own file is kept
		Path proxyConfig = Path.of(ClassLoader.getSystemResource("config.properties").toURI()).resolveSibling("proxyConfig.txt");
		// Any proxyConfig.txt already present is kept in memory and restored in finally; deleting
		// it first gives the test a known starting state.
		byte[] proxyConfigBytes = Files.isRegularFile(proxyConfig) ? Files.readAllBytes(proxyConfig) : null;
		Files.deleteIfExists(proxyConfig);
		ButtonBase proxyLink = field(help, "proxyLinkHelp");
		// runLater rather than onFx, because fire() blocks until the dialog is answered and onFx
		// would then wait forever.
		Platform.runLater(proxyLink::fire); // the dialog waits for its answer
		try {
			await(() -> proxyDialog() != null, "no proxy dialog");
			onFx(() -> {
				DialogPane pane = proxyDialog();
				Node apply = pane.lookupButton(ButtonType.OK);
				// The first check-box switches the proxy on, and OK stays disabled until both host
				// and port are filled in.
				CheckBox useProxy = (CheckBox) pane.lookup(".check-box");
				useProxy.fire();
				assertTrue(apply.isDisabled(), "Apply before host and port");
				List<Node> fields = pane.lookupAll(".text-field").stream().toList();
				TextField host = (TextField) fields.get(0);
				TextField port = (TextField) fields.get(1);
				host.setText("127.0.0.1");
				port.setText("3128x");
				// The port is set to "3128x" and then a typed "x" is fired, so the key filter
				// strips the non-digit and leaves "3128".
				port.fireEvent(new KeyEvent(KeyEvent.KEY_TYPED, "x", "x", KeyCode.UNDEFINED, false, false, false, false));
				assertFalse(apply.isDisabled(), "Apply with host and port");
				assertEquals("3128", port.getText(), "the port takes digits only");
				((Button) apply).fire();
				return null;
			});
			await(() -> proxyDialog() == null, "the proxy dialog stays open");
			// Applying writes the host to https.proxyHost and the port to http.proxyPort, and
			// stores the settings in the file.
			assertEquals("127.0.0.1", System.getProperty("https.proxyHost"));
			assertEquals("3128", System.getProperty("http.proxyPort"));
			assertTrue(Files.isRegularFile(proxyConfig), "the proxy settings are stored for the next start");

			// turned off again: no proxy from now on, nor at the next start
			Platform.runLater(proxyLink::fire);
			await(() -> proxyDialog() != null, "no proxy dialog");
			// Unchecking the box and applying clears the proxy properties and records
			// useProxy=false for the next start.
			onFx(() -> {
				DialogPane pane = proxyDialog();
				((CheckBox) pane.lookup(".check-box")).fire();
				((Button) pane.lookupButton(ButtonType.OK)).fire();
				return null;
			});
			await(() -> proxyDialog() == null, "the proxy dialog stays open");
			assertNull(System.getProperty("https.proxyHost"));
			assertTrue(Files.readString(proxyConfig).contains("useProxy=false"));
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

	/**
	 * The proxy dialog's scene root is itself a DialogPane, unlike FxTests.dialog, which looks one
	 * up under the root.
	 */
	private static DialogPane proxyDialog() {
		return Window.getWindows().stream().filter(Window::isShowing).map(w -> w.getScene().getRoot())
				.filter(DialogPane.class::isInstance).map(DialogPane.class::cast).findFirst().orElse(null);
	}

	@Test
	@Order(3)
	void theLoginPanelLooksTheRequestUpAndWrongCodesShowTheActivationError() throws Exception {
		// RaStandIn.request registers a request built from the named resource and returns its
		// locator.
		String locator = RaStandIn.request("SSLOV-0001.json");
		LoginPanelController login = (LoginPanelController) controller(LoginPanelController.class);
		TextField locatorField = field(login, "locatorTextField");
		UnmaskedPasswordField email = field(login, "emailPasswordField");
		UnmaskedPasswordField sms = field(login, "smsPasswordField");
		Button activate = field(login, "activateButton");
		onFx(() -> {
			// "000000" is a wrong e-mail code, and the activation must fail with an alert before
			// the right code is tried.
			email.setText("000000");
			locatorField.setText(locator);
			// The typed event starts the lookup of the locator at the RA, whose answer decides
			// whether the SMS field shows.
			typed(locatorField);
			return null;
		});
		// the RA asks no SMS code for this request: its field goes, and the codes given are enough
		await(() -> !sms.isVisible() && !activate.isDisabled(), "the SMS code stays asked or Activate disabled");
		Platform.runLater(activate::fire);
		// With no values answer() only presses OK; its first two texts are the alert's header and
		// content.
		List<String> alert = answer();
		assertEquals(ResourceBundleManager.getExceptionsBundle().getString("activationError"), alert.get(0));
		assertEquals(ResourceBundleManager.getExceptionsBundle().getString("ERR_WRONG_FILE_PASSWORD"), alert.get(1));

		onFx(() -> {
			email.setText("111111");
			return null;
		});
		Platform.runLater(activate::fire);
		try {
			// The data module fills its categories list once the RA data arrive, so the wait holds
			// until "Ejemplo SL" shows.
			await(() -> module() instanceof ActivationModuleDataController data
					&& texts(field(data, "categoriesList")).contains("Ejemplo SL"), "the request data never show");
			assertEquals(locator, certificates().getActiveCertRequest().getCertAuthData().getLocator());
			Button dataButton = field(controller(NavigationMenuController.class), "dataButton");
			assertFalse(onFx(dataButton::isDisabled));
		} finally {
			certificates().setActiveCertRequest(null);
			showModule(ActivatedCertsModuleController.class);
			ViewControllerImpl main = (ViewControllerImpl) controller("MAIN_FLOW");
			onFx(() -> {
				// Telling the menu that no request is active disables dataButton again, which the
				// menu test relies on.
				main.executeHandleAction(NavigationMenuController.class, "notifyNoneActiveCertRequest");
				return null;
			});
		}
	}

	@Test
	@Order(4)
	void theDataModuleActivatesOntoAPfxAndTheFormatModuleOntoTheFilesTyped(@TempDir File dir) throws Exception {
		String locator = RaStandIn.request("SSLOV-0001.json");
		// The builder looks the request up at the RA with code "111111"; the data module then
		// activates it onto the request's own PFX.
		CertRequestData request = new CertRequestDataBuilder().buildRequest(new CertAuthData(locator, "", "111111"));
		certificates().setActiveCertRequest(request);
		ActivationModuleDataController data = (ActivationModuleDataController) showModule(ActivationModuleDataController.class);
		await(() -> texts(field(data, "categoriesList")).contains("www.ejemplo.example"), "the request data never show");
		Platform.runLater(((Button) field(data, "nextButton"))::fire);
		// The two password fields of the PIN dialog: the new PIN and its confirmation.
		answer(PIN, PIN);
		await(() -> state(locator) == CertState.PENDING, "the activation is not recorded as pending");
		// Before the issue the new PFX holds a single certificate, and the RA must have issued for
		// the CSR that was sent.
		assertEquals(1, chain(request.getPfx()).size());
		assertTrue(new IssuedCertDownloader().isCertEmitted(request.getCsr()), "the RA issued nothing for the CSR sent");

		// the format module: the PFX and CSR where the user types them
		String other = RaStandIn.request("SSLOV-0001.json");
		certificates().setActiveCertRequest(new CertRequestDataBuilder().buildRequest(new CertAuthData(other, "", "111111")));
		try {
			ActivationModuleFormatController format = (ActivationModuleFormatController) showModule(ActivationModuleFormatController.class);
			File pfx = new File(dir, "mio.pfx");
			File csr = new File(dir, "mio.csr");
			// The format module writes the PFX and the CSR to the paths typed, here inside the
			// temporary directory.
			onFx(() -> {
				((UnmaskedPasswordField) field(format, "PFXPinPasswordField")).setText(PIN);
				((TextField) field(format, "CSRLocationTextField")).setText(csr.getPath());
				TextField pfxField = field(format, "PFXLocationTextField");
				pfxField.setText(pfx.getPath());
				typed(pfxField);
				return null;
			});
			Platform.runLater(((Button) field(format, "activateCertButton"))::fire);
			// The second text is the dialog's content: the locator followed by the
			// "hasBeenActivated" message.
			assertTrue(answer().get(1).contains(other + " " + ResourceBundleManager.getExceptionsBundle().getString("hasBeenActivated")));
			assertEquals(1, chain(pfx).size());
			assertTrue(new IssuedCertDownloader().isCertEmitted(csr));
		} finally {
			certificates().setActiveCertRequest(null);
			showModule(ActivatedCertsModuleController.class);
		}
	}

	@Test
	@Order(5)
	void thePollFindsTheIssueAndTheExportModuleDownloadsItAfterAWrongPassword() throws Exception {
		String locator = RaStandIn.request("QSEAL-0001.json");
		// The codes are given to the builder as "2222" and "333333", and to the activator joined
		// as "2222333333".
		CertRequestData request = new CertRequestDataBuilder().buildRequest(new CertAuthData(locator, "2222", "333333"));
		// activatePFXCert writes to the PFX path, so its folder must exist first.
		request.getPfx().getParentFile().mkdirs();
		assertTrue(new ActivatorPFX().activatePFXCert(locator, "2222333333", PIN.toCharArray(), request.getCsr(), request.getPfx())
				.getUploadResponse().isSuccess());
		request.setCertState(CertState.PENDING);
		request.setActivationDate(new Date(System.currentTimeMillis() - 120_000L));
		// Stored in the shared certificate data so the certificates module finds the pending
		// request when it polls.
		certificates().updateCertificate(request);

		// the module polls the RA when it shows
		showModule(ActivatedCertsModuleController.class);
		await(() -> state(locator) == CertState.ACTIVATED, "the issued certificate is not found");

		context.register("CERT_DATA_TO_PROCESS", request);
		ExportModuleController export = (ExportModuleController) showModule(ExportModuleController.class);
		Platform.runLater(((ButtonBase) field(export, "downloadChangesLink"))::fire);
		// The first dialog takes the wrong password, and the next answer() closes the error alert,
		// whose header must be downloadError.
		answer("wrong");
		assertEquals(ResourceBundleManager.getExceptionsBundle().getString("downloadError"), answer().get(0));
		assertTrue(state(locator) != CertState.DOWNLOADED);
		// The failed download leaves the request undownloaded and the PFX with its single
		// certificate.
		assertEquals(1, chain(request.getPfx()).size());

		// Shown again so the export module is freshly loaded before the second attempt.
		export = (ExportModuleController) showModule(ExportModuleController.class);
		Platform.runLater(((ButtonBase) field(export, "downloadChangesLink"))::fire);
		answer(PIN);
		// Opening the PFX can fail while it is still being written, so an exception counts as "not
		// yet".
		await(() -> {
			try {
				return chain(request.getPfx()).size() == 2;
			} catch (Exception beingWritten) {
				return false;
			}
		}, "the certificate is not downloaded");
		List<Certificate> chain = new ArrayList<>(chain(request.getPfx()));
		// The chain must hold the test CA's certificate; the other one must verify against the
		// CA's key, and verify throws if it was not signed by it.
		assertTrue(chain.remove(TestCA.get().getCertificate()));
		chain.get(0).verify(TestCA.get().getCertificate().getPublicKey());
	}

	@Test
	@Order(6)
	void theCreateCsrModuleMakesTheKeyAndSendsTheCsrToTheRa() throws Exception {
		CreateCSRControllerForm form = (CreateCSRControllerForm) showModule(CreateCSRControllerForm.class);
		FormGenerator generator = field(form, "formGenerator");
		// The form opens with the SSL_DV profile, and its fields follow that profile.
		assertEquals("SSL_DV", generator.getProfile());
		// the form reads each field when it loses the focus
		onFx(() -> {
			// The window needs the focus before the fields can gain and lose it.
			primaryStage.requestFocus();
			return null;
		});
		await(primaryStage::isFocused, "the window never gets the focus");
		onFx(() -> {
			primaryStage.getScene().getRoot().applyCss(); // the fields of the titled panes join the scene with their skins
			Map<String, ControlContainerObject> controls = generator.getFormControls();
			// Pairs of form-control key and value, read two at a time by the loop.
			String[] values = { "domains", "www.prueba.test", "name", "Ana", "email", "ana@prueba.test", "phone_prefix", "+34",
					"phone", "600111222" };
			for (int i = 0; i < values.length; i += 2) {
				TextInputControl control = (TextInputControl) controls.get(values[i]).getControl();
				control.requestFocus();
				control.setText(values[i + 1]);
				// Moving the focus to the profile combo after each setText makes the field lose
				// focus, which is when the form reads it.
				controls.get("profileCombo").getControl().requestFocus();
			}
			return null;
		});
		Platform.runLater(((Button) field(form, "nextButton"))::fire);
		// PIN and its confirmation for the new key's PFX.
		answer(PIN, PIN);
		await(() -> module() instanceof CreateCSRController, "no CSR shown");
		CreateCSRController created = (CreateCSRController) controller(ActivatedCertsModuleController.class);
		assertTrue(onFx(() -> ((TextArea) field(created, "csrTextArea")).getText()).startsWith("-----BEGIN CERTIFICATE REQUEST-----"));
		CertRequestData request = certificates().getActiveCertRequest();
		// Before the upload the request waits for a manual CSR send.
		assertEquals(CertState.CSR_MANUAL, request.getCertState());

		// The upload sends the CSR to the RA, whose answer moves the request to PENDING and brings
		// up the data module.
		fire(created, "uploadButton");
		try {
			// the RA answered with the key hash: the request is pending, its data show, the RA issued for that key
			await(() -> module() instanceof ActivationModuleDataController data
					&& texts(field(data, "categoriesList")).contains("ana@prueba.test"), "the sent request's data never show");
			assertEquals(CertState.PENDING, request.getCertState());
			assertTrue(new IssuedCertDownloader().isCertEmitted(request.getCsr()));
		} finally {
			certificates().setActiveCertRequest(null);
			showModule(ActivatedCertsModuleController.class);
		}
	}

	@Test
	@Order(7)
	void aDownloadAfterAnImportAsksItsOwnPasswordAndAWrongOneKeepsTheRequest(@TempDir File dir) throws Throwable {
		// an imported PFX whose renewal the RA has issued: the module downloads it with the password of the import
		String imported = RaStandIn.request("SSLOV-0001.json", "renewal", "confirmed");
		CertRequestData issued = activated(imported, "111111");
		// The renewal is downloaded into the repository PFX, copied out, and the repository folder
		// is deleted, so the client gets it back only through the import.
		new IssuedCertDownloader().downloadEmittedCert(issued.getPfx(), issued.getCsr(), PIN);
		File pfx = Files.copy(issued.getPfx().toPath(), dir.toPath().resolve("importado.pfx")).toFile();
		anf.jfxclient.util.FileUtils.deleteFile(issued.getPfx().getParentFile());
		ActivatedCertsModuleController certs = (ActivatedCertsModuleController) showModule(ActivatedCertsModuleController.class);
		context.register("SECRET_PIN", PIN); // as importNewPFX registers the password typed
		// The import runs in the background; the wait holds until the imported request reaches
		// DOWNLOADED.
		certs.asyncImport(pfx, PIN, "import");
		await(() -> state(imported) == CertState.DOWNLOADED, "the renewal of the import is not downloaded");

		String locator = RaStandIn.request("QSEAL-0001.json");
		CertRequestData request = activated(locator, "2222333333");
		// Set to ACTIVATED and stored so the export module offers the download of the issued
		// certificate.
		request.setCertState(CertState.ACTIVATED);
		certificates().updateCertificate(request);
		context.register("CERT_DATA_TO_PROCESS", request);
		ExportModuleController export = (ExportModuleController) showModule(ExportModuleController.class);
		Platform.runLater(((ButtonBase) field(export, "downloadChangesLink"))::fire);
		answer("wrong");
		// After a wrong password the error alert shows, and the request and its PFX file must both
		// still be there.
		assertEquals(ResourceBundleManager.getExceptionsBundle().getString("downloadError"), answer().get(0));
		assertNotNull(certificates().getCertRequestDataByLocator(locator));
		assertTrue(request.getPfx().isFile());
	}

	/** Looks the request up (B1) and activates it onto its repository PFX, as the data module does. */
	private static CertRequestData activated(String locator, String codes) {
		// Builds the request from its codes, creates the PFX folder, activates at the RA with PIN,
		// and backdates the activation by two minutes (120000 ms).
		CertRequestData request = new CertRequestDataBuilder().buildRequest(new CertAuthData(locator, "", codes));
		request.getPfx().getParentFile().mkdirs();
		assertTrue(new ActivatorPFX().activatePFXCert(locator, codes, PIN.toCharArray(), request.getCsr(), request.getPfx())
				.getUploadResponse().isSuccess());
		request.setActivationDate(new Date(System.currentTimeMillis() - 120_000L));
		return request;
	}

	@Test
	@Order(9)
	void theMenuSwitchesModulesAndTheWindowButtonsMinimiseAndClose() throws Exception {
		JFXClientMainController main = (JFXClientMainController) controller("MAIN_FLOW");
		WindowButtonsController windowButtons = (WindowButtonsController) controller(WindowButtonsController.class);
		NavigationMenuController menu = (NavigationMenuController) controller(NavigationMenuController.class);

		// Opening the panel shows dataPanel, shifts the window buttons 680 px right and greys the
		// close icon; closing it later undoes all three.
		fire(main, "openPanelButton");
		assertTrue(onFx(() -> ((AnchorPane) field(main, "dataPanel")).isVisible()));
		assertEquals(680.0, onFx(() -> ((AnchorPane) field(main, "windowButtons")).getTranslateX()));
		assertEquals(Color.web("#8e8e8e"), onFx(() -> ((MaterialDesignIconView) field(windowButtons, "closeIcon")).getFill()));

		// the request data and format modules open only for an active request (as fillRequestData notifies the menu)
		assertTrue(onFx(() -> ((Button) field(menu, "dataButton")).isDisabled()));
		certificates().setActiveCertRequest(request("LOC-MENU"));
		try {
			onFx(() -> {
				// As fillRequestData would, this tells the menu a request is active, which enables
				// dataButton.
				main.executeHandleAction(NavigationMenuController.class, "notifyActiveCertRequest");
				return null;
			});
			// Each menu button paired with the module it must bring into the
			// activated-certificates flow.
			Object[][] buttons = { { "dataButton", ActivationModuleDataController.class },
					{ "createCSRButton", CreateCSRControllerForm.class }, { "helpButton", HelpModuleController.class },
					{ "certsButton", ActivatedCertsModuleController.class } };
			for (Object[] b : buttons) {
				fire(menu, (String) b[0]);
				assertInstanceOf((Class<?>) b[1], controller(ActivatedCertsModuleController.class));
			}
			// The format button stays disabled until the menu is told a request is ready to be
			// formatted.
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
		// The minimise button iconifies the primary stage.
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
