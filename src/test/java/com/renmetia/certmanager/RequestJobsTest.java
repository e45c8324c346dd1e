/*
 * Drives the certificate manager's request jobs end to end on PFX files: lookup, activation,
 * polling, download, export, import, and recovery from an unreadable data file. Each test gets a
 * locator from RaStandIn, whose server starts once with the JavaFX toolkit. It then activates the
 * request directly, or opens the program's windows through Program and works its controllers,
 * reading their private fields with FxTests.field. Actions that open dialogs are queued with
 * Platform.runLater, and FxTests.answer then types inputs into the dialog or, with no arguments,
 * returns its texts. Recorded requests live in certData.json, deleted before each test.
 */
package com.renmetia.certmanager;

import static anf.jfxclient.FxTests.answer;
import static anf.jfxclient.FxTests.await;
import static anf.jfxclient.FxTests.field;
import static anf.jfxclient.FxTests.onFx;
import static anf.jfxclient.FxTests.startFx;
import static anf.jfxclient.FxTests.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import anf.jfxclient.FxTests;
import anf.jfxclient.api.ActivatorPFX;
import anf.jfxclient.api.CertExporter;
import anf.jfxclient.api.CertRequestDataBuilder;
import anf.jfxclient.api.IssuedCertDownloader;
import anf.jfxclient.models.AvailableCertificatesData;
import anf.jfxclient.models.CertAuthData;
import anf.jfxclient.models.CertRequestData;
import anf.jfxclient.models.CertState;
import anf.jfxclient.popupNotification.PopupNotification;
import anf.jfxclient.popupNotification.PopupNotificationFactory;
import anf.jfxclient.resourceBundle.ResourceBundleManager;
import anf.jfxclient.util.CompilationDataUtil;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.renmetia.certmanager.ui.builder.ViewController;
import com.renmetia.certmanager.ui.controller.AbstractController;
import com.renmetia.certmanager.ui.controller.ActivatedCertsController;
import com.renmetia.certmanager.ui.controller.ContentController;
import com.renmetia.certmanager.ui.controller.MainViewController;
import com.renmetia.certmanager.ui.controller.RequestDataController;
import com.renmetia.certmanager.ui.service.DownloadCertRequestService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.ra.RaStandIn;
import stubs.testca.TestCA;

/** The main program's request jobs on a PFX, against the RA stand-in (stubs.ra.RaServer) started on a free port. */
class RequestJobsTest {

	/**
	 * Templates passed to RaStandIn.request, which returns the locator of a new request made from
	 * them.
	 */
	private static final String SSL = "SSLOV-0001.json";
	private static final String SEAL = "QSEAL-0001.json";
	/**
	 * Password of every PFX these tests create; chain() opens PFX files with it, so it cannot read
	 * a PFX made with another password.
	 */
	private static final String PIN = "pfx-1234";
	/**
	 * URL of the RaStandIn server, used to check the renewal link an import offers.
	 */
	private static String ra;

	/**
	 * JUnit gives each test a fresh directory, used for exports and for the copy made by
	 * issuedPfx.
	 */
	@TempDir
	Path temp;

	@BeforeAll
	static void start() throws Exception {
		// The server starts once for the whole class, so every test talks to the same RA instance.
		ra = RaStandIn.server().getUrl();
		startFx();
	}

	@BeforeEach
	void noRecordedRequests() {
		// Without this, requests recorded by one test would show in the next test's table and
		// poll; delete just returns false when the file is absent.
		new File(CompilationDataUtil.getAppDataUserDir(), "certData.json").delete();
	}

	@Test
	void lookupShowsTheRequestAndAWrongCodeTheRegistryError() throws Exception {
		String locator = RaStandIn.request(SEAL);
		try (Program program = new Program()) {
			MainViewController main = program.controller(MainViewController.class);
			TextField locatorField = (TextField) field(main, "locatorTextField");
			PasswordField email = (PasswordField) field(main, "emailPasswordField");
			PasswordField sms = (PasswordField) field(main, "smsPasswordField");
			Button activate = (Button) field(main, "activateButton");
			onFx(() -> {
				locatorField.setText(locator);
				// setText fires no key events, so a typed event is sent by hand so that any key
				// handler on the locator field runs.
				Event.fireEvent(locatorField, new KeyEvent(KeyEvent.KEY_TYPED, KeyEvent.CHAR_UNDEFINED, "", KeyCode.UNDEFINED, false, false, false, false));
				return null;
			});
			await(sms::isVisible, "the SMS code is not asked");
			onFx(() -> {
				email.setText("333333");
				// key returns true only so the lambda has a value for onFx to return.
				return key(email);
			});
			// the SMS code the request asks for is still empty
			assertTrue(onFx(activate::isDisabled));

			onFx(() -> {
				sms.setText("9999");
				return key(sms);
			});
			// runLater does not wait for the action, which leaves the test thread free to handle
			// the dialog it opens through answer().
			Platform.runLater(activate::fire);
			// Code 9999 must be rejected, with the localized wrong-password message as the
			// dialog's second text.
			assertEquals(ResourceBundleManager.getExceptionsBundle().getString("ERR_WRONG_FILE_PASSWORD"), answer().get(1));

			onFx(() -> {
				sms.setText("2222");
				return key(sms);
			});
			// With 2222 and 333333, the lookup must succeed and the request data view must list
			// the seal's organization.
			Platform.runLater(activate::fire);
			RequestDataController data = program.controller(RequestDataController.class);
			await(() -> texts(field(data, "categoriesList")).contains("Sello de Sellos Ejemplo SA"), "the request data never show");
		}
	}

	@Test
	void activationAsksThePfxPasswordAndRecordsTheRequestAsPending() throws Exception {
		String locator = RaStandIn.request(SSL);
		try (Program program = new Program()) {
			// Building the request here skips the lookup screen.
			CertRequestData request = new CertRequestDataBuilder().buildRequest(new CertAuthData(locator, "", "111111"));
			// The active request must be set before switching content, because the data view shows
			// the active request.
			program.data().setActiveCertRequest(request);
			program.controller(ContentController.class).setContent(RequestDataController.class);
			RequestDataController data = program.controller(RequestDataController.class);
			await(() -> texts(field(data, "categoriesList")).contains("www.ejemplo.example"), "the request data never show");
			Platform.runLater(((Button) field(data, "nextButton"))::fire);
			// Both answers are the PIN, filling the two password inputs of the dialog the next
			// button opens.
			answer(PIN, PIN);

			// recorded re-reads certData.json on each check, so the wait ends only once the
			// program has written PENDING to disk.
			await(() -> "PENDING".equals(recorded(locator).path("certState").asText()), "the activation is not recorded as pending");
			// the notification reads "<text> <locator> <text>"
			await(() -> FxTests.<List<PopupNotification>>field(PopupNotificationFactory.getPopupNotificationFactory(), "popups").stream()
					.flatMap(n -> texts(n.getPopupNotification()).stream())
					.anyMatch(t -> t.contains(" " + locator + " ") && t.endsWith(ResourceBundleManager.getExceptionsBundle().getString("hasBeenActivated"))),
					"no notification of the activation with the locator as a word");
			// The new PFX must open with the PIN and hold a private key under its first alias, and
			// the CSR file must exist.
			KeyStore pfx = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(request.getPfx())) {
				pfx.load(in, PIN.toCharArray());
			}
			assertTrue(pfx.isKeyEntry(Collections.list(pfx.aliases()).get(0)));
			assertTrue(request.getCsr().isFile());
		}
	}

	@Test
	void downloadCsrOfTheRequestIsAPemThatVerifies() throws Exception {
		CertRequestData request = activate(RaStandIn.request(SSL), "111111");
		String locator = request.getCertAuthData().getLocator();

		// as RequestDataController.downloadCsrLink does when the repository holds no CSR
		File csr = new CertExporter(temp.toFile()).exportCertToCSR(locator);

		// The PEM must parse as a PKCS#10 request signed by the key it carries; whitespace is
		// stripped before comparing, so differing line breaks between the two files do not matter.
		try (PEMParser pem = new PEMParser(new FileReader(csr))) {
			PKCS10CertificationRequest p10 = (PKCS10CertificationRequest) pem.readObject();
			assertTrue(p10.isSignatureValid(new JcaContentVerifierProviderBuilder().build(p10.getSubjectPublicKeyInfo())));
			assertEquals(Files.readString(request.getCsr().toPath()).replaceAll("\\s", ""),
					Files.readString(csr.toPath()).replaceAll("\\s", ""));
		}
	}

	@Test
	void pollFindsTheIssuedCertificateAndLeavesTheOtherPending() throws Exception {
		// 2222333333 is the seal's two codes from the lookup test joined: 2222 followed by 333333.
		CertRequestData issued = activate(RaStandIn.request(SEAL), "2222333333");
		// key and CSR made, but never sent to the RA
		CertRequestData notIssued = new CertRequestDataBuilder().buildRequest(new CertAuthData(RaStandIn.request(SSL), "", "111111"));
		// The repository directory is created first, as activate does, so the PFX and CSR can be
		// written into it.
		notIssued.getPfx().getParentFile().mkdirs();
		new ActivatorPFX().createCSRCert(notIssued.getCertProfileRequest().getCertProfile(), PIN.toCharArray(),
				notIssued.getCsr(), notIssued.getPfx());
		notIssued.setCertState(CertState.PENDING);
		// Sharing the activation date leaves the two requests differing only in whether the RA
		// ever got the CSR, so the poll result depends on that alone.
		notIssued.setActivationDate(issued.getActivationDate());
		// Both requests are written before Program starts, so the program loads them at start.
		record(issued, notIssued);

		try (Program program = new Program()) {
			// the certificates panel opens at start when requests are recorded
			assertTrue(onFx(((Node) field(program.controller(MainViewController.class), "rightPanel"))::isVisible));
			// The poll must move the sent request to NEEDS_DOWNLOAD while the unsent one stays
			// PENDING.
			await(() -> state(program, issued) == CertState.NEEDS_DOWNLOAD, "the issued certificate is not found");
			assertEquals(CertState.PENDING, state(program, notIssued));
		}
	}

	@Test
	void downloadPutsTheIssuedChainIntoThePfxAfterAWrongPassword() throws Exception {
		CertRequestData request = activate(RaStandIn.request(SSL), "111111");
		// NEEDS_DOWNLOAD is recorded so that the program loads the request as ready for download.
		request.setCertState(CertState.NEEDS_DOWNLOAD);
		record(request);
		try (Program program = new Program()) {
			// The service is given the program's stage and context, so the download works on the
			// same AvailableCertificatesData the program shows.
			DownloadCertRequestService service = new DownloadCertRequestService(program.stage, program.views.getContext(),
					new IssuedCertDownloader());
			String locator = request.getCertAuthData().getLocator();

			Platform.runLater(() -> service.downloadData(program.data(), locator));
			// A wrong password must give the download error and leave the PFX with the single
			// certificate it got at activation.
			answer("wrong");
			assertTrue(answer().contains(ResourceBundleManager.getExceptionsBundle().getString("downloadError")));
			assertEquals(1, chain(request.getPfx()).length);

			Platform.runLater(() -> service.downloadData(program.data(), locator));
			answer(PIN);
			await(() -> state(program, request) == CertState.DOWNLOADED, "the certificate is not downloaded");
			// After the right password the chain has two entries; removing the test CA certificate
			// must succeed, and the one left, the leaf, must verify with the CA's public key.
			List<X509Certificate> chain = new ArrayList<>(List.of(chain(request.getPfx())));
			assertEquals(2, chain.size());
			assertTrue(chain.remove(TestCA.get().getCertificate()));
			chain.get(0).verify(TestCA.get().getCertificate().getPublicKey());
		}
	}

	@Test
	void exportWritesEachFormatReadably() throws Throwable {
		CertRequestData request = activate(RaStandIn.request(SEAL), "2222333333");
		// The issued chain is put into the PFX directly, without the program, and the state set to
		// DOWNLOADED by hand.
		new IssuedCertDownloader().downloadEmittedCert(request.getPfx(), request.getCsr(), PIN);
		request.setCertState(CertState.DOWNLOADED);

		// as ExportController.processExportTask does: the formats, and the ZIP link on its own
		File formats = temp.resolve("formats").toFile();
		// ZIP is written to its own directory, so the count below covers only the per-format files
		// and the archive is the only file in zip.
		File zip = temp.resolve("zip").toFile();
		formats.mkdir();
		zip.mkdir();
		for (String format : List.of("PFX", "PEM", "CRT", "CER_BASE64", "CER_DER", "P7B", "CA_CRT")) {
			new CertExporter(formats, request).exportCertTo(request, PIN, format);
		}
		new CertExporter(zip, request).exportCertTo(request, PIN, "ZIP");

		CertificateFactory x509 = CertificateFactory.getInstance("X.509");
		// Seven formats yield ten files, so some formats write more than one file; the loop checks
		// each file by its name.
		assertEquals(10, formats.listFiles().length);
		for (File file : formats.listFiles()) {
			String name = file.getName();
			if (name.endsWith(".pfx")) {
				assertEquals(2, chain(file).length);
			} else if (name.endsWith("-key.pem")) {
				try (PEMParser pem = new PEMParser(new FileReader(file))) {
					assertNotNull(pem.readObject());
				}
			} else {
				try (InputStream in = new FileInputStream(file)) {
					// P7B and issuer-chain files must hold two certificates and every other
					// certificate file one; the name is passed so that a failure shows which file.
					int expected = name.endsWith(".p7b") || name.startsWith("issuer-chain-") ? 2 : 1;
					assertEquals(expected, x509.generateCertificates(in).size(), name);
				}
			}
		}
		try (ZipFile archive = new ZipFile(zip.listFiles()[0])) {
			// The archive must hold as many entries as the seven formats wrote files.
			assertEquals(10, archive.size());
		}
	}

	@Test
	void importOfAnIssuedPfxJoinsTheTable() throws Throwable {
		String locator = RaStandIn.request(SSL);
		// issuedPfx keeps only the copy in the temp directory, so the import meets a locator the
		// repository no longer holds.
		File pfx = issuedPfx(locator, "111111");
		try (Program program = new Program()) {
			// A wrong password must put the load error, followed by a newline and further detail,
			// as the dialog's second text.
			program.controller(ActivatedCertsController.class).asyncImport(pfx, "wrong", "import");
			assertTrue(answer().get(1).startsWith(ResourceBundleManager.getExceptionsBundle().getString("ERR_LOAD_PFX_STORE") + "\n"));

			program.controller(ActivatedCertsController.class).asyncImport(pfx, PIN, "import");
			// The expected text is the no-requests error, a newline, the localized locator label,
			// a space and the locator.
			assertTrue(answer().contains(ResourceBundleManager.getExceptionsBundle().getString("ERR_NO_REQUESTS_ISSUED")
					+ "\n" + ResourceBundleManager.getApplicationBundle().getString("locator") + " " + locator));
			// The import must record the request as ACTIVATED under profile SSL_OV_OLD, with the
			// two-certificate chain in its repository PFX.
			assertEquals(CertState.ACTIVATED, program.data().getCertRequestDataByLocator(locator).getCertState());
			assertEquals("SSL_OV_OLD", program.data().getCertRequestDataByLocator(locator).getCertRequestProfile());
			assertEquals(2, chain(program.data().getCertRequestDataByLocator(locator).getPfx()).length);
		}
	}

	@Test
	void aDownloadAfterAnImportAsksItsOwnPasswordAndAWrongOneKeepsTheRequest() throws Throwable {
		String imported = RaStandIn.request(SSL, "renewal", "confirmed");
		File pfx = issuedPfx(imported, "111111");
		CertRequestData request = activate(RaStandIn.request(SEAL), "2222333333");
		request.setCertState(CertState.NEEDS_DOWNLOAD);
		record(request);
		try (Program program = new Program()) {
			// the import downloads the renewal the RA issued with the password typed for the import
			program.views.getContext().register("SECRET_PIN", PIN);
			program.controller(ActivatedCertsController.class).asyncImport(pfx, PIN, "import");
			await(() -> program.data().getCertRequestDataByLocator(imported).getCertState() == CertState.DOWNLOADED,
					"the renewal of the import is not downloaded");

			DownloadCertRequestService service = new DownloadCertRequestService(program.stage, program.views.getContext(),
					new IssuedCertDownloader());
			String locator = request.getCertAuthData().getLocator();
			// This download must ask for its own password; a wrong one must give the error while
			// keeping both the request and its PFX.
			Platform.runLater(() -> service.downloadData(program.data(), locator));
			answer("wrong");
			assertTrue(answer().contains(ResourceBundleManager.getExceptionsBundle().getString("downloadError")));
			assertNotNull(program.data().getCertRequestDataByLocator(locator));
			assertTrue(request.getPfx().isFile());
		}
	}

	@Test
	void importOfARequestDueForRenewalOffersTheRenewalLink() throws Throwable {
		String locator = RaStandIn.request(SEAL, "renewal", "due");
		File pfx = issuedPfx(locator, "2222333333");
		try (Program program = new Program()) {
			program.controller(ActivatedCertsController.class).asyncImport(pfx, PIN, "import");
			// The link joins the RA URL, /renovation?localizator= and the locator, and the request
			// is recorded as NEEDS_RENOVATION.
			assertTrue(answer().contains(ra + "/renovation?localizator=" + locator));
			assertEquals(CertState.NEEDS_RENOVATION, program.data().getCertRequestDataByLocator(locator).getCertState());
		}
	}

	@Test
	void aDataFileOfAnotherShapeIsSetAsideAndTheUserTold() throws Exception {
		// An object holding only a locator is not the shape the program writes, so loading it must
		// fail.
		String content = "{\"certAuthData\":{\"locator\":\"SSLOV-0001\"}}";
		Files.writeString(new File(CompilationDataUtil.getAppDataUserDir(), "certData.json").toPath(), content);
		// Loading must give an empty list, show the JSON reading error, and move the file to
		// exactly one name starting with "certData corrupted", with its content unchanged.
		assertTrue(new AvailableCertificatesData().getAvailableCertificatesList().isEmpty());
		assertTrue(answer().get(1).startsWith(ResourceBundleManager.getExceptionsBundle().getString("ERR_READING_FILE_JSON")));
		File[] aside = CompilationDataUtil.getAppDataUserDir().listFiles((dir, name) -> name.startsWith("certData corrupted"));
		assertEquals(1, aside.length);
		assertEquals(content, Files.readString(aside[0].toPath()));
		// The set-aside file is removed so that later runs count only their own.
		aside[0].delete();
	}

	/** Looks the request up (B1) and activates it onto its repository PFX as RequestDataController does. */
	private static CertRequestData activate(String locator, String codes) {
		// The same codes string goes to CertAuthData and to activatePFXCert, and the upload must
		// report success.
		CertRequestData request = new CertRequestDataBuilder().buildRequest(new CertAuthData(locator, "", codes));
		// The repository directory of the request is created before activation writes into it.
		request.getPfx().getParentFile().mkdirs();
		assertTrue(new ActivatorPFX().activatePFXCert(locator, codes, PIN.toCharArray(), request.getCsr(), request.getPfx())
				.getUploadResponse().isSuccess());
		request.setCertState(CertState.PENDING);
		// The activation date is moved back by 120000 ms, two minutes, so it is already in the
		// past when a test records it or copies it.
		request.setActivationDate(new Date(System.currentTimeMillis() - 120_000L));
		return request;
	}

	/** A PFX with the issued certificate of the request, outside the repository. */
	private File issuedPfx(String locator, String codes) throws Throwable {
		CertRequestData request = activate(locator, codes);
		new IssuedCertDownloader().downloadEmittedCert(request.getPfx(), request.getCsr(), PIN);
		// Files.copy throws FileAlreadyExistsException if existing.pfx is already there, so a test
		// can call this at most once.
		File pfx = Files.copy(request.getPfx().toPath(), temp.resolve("existing.pfx")).toFile();
		// Deleting the repository directory leaves the copy as the only PFX of the request.
		anf.jfxclient.util.FileUtils.deleteFile(request.getPfx().getParentFile());
		return pfx;
	}

	/** Stores the requests in certData.json as the program does, before it starts. */
	private static void record(CertRequestData... requests) {
		// Each updateCertificate call stores one request, so certData.json holds all of them
		// before Program reads it.
		AvailableCertificatesData data = new AvailableCertificatesData();
		for (CertRequestData request : requests) {
			data.updateCertificate(request);
		}
	}

	private static JsonNode recorded(String locator) throws Exception {
		// Returns the stored entry whose certAuthData.locator matches; when none does, it returns
		// an empty object, whose path(...).asText() gives empty text instead of throwing, so a
		// waiting check just tries again.
		for (JsonNode entry : new ObjectMapper().readTree(new File(CompilationDataUtil.getAppDataUserDir(), "certData.json"))) {
			if (locator.equals(entry.path("certAuthData").path("locator").asText())) {
				return entry;
			}
		}
		return new ObjectMapper().createObjectNode();
	}

	private static CertState state(Program program, CertRequestData request) {
		// Reads the program's live data rather than the file, so the state changes as soon as the
		// program updates it.
		return program.data().getCertRequestDataByLocator(request.getCertAuthData().getLocator()).getCertState();
	}

	private static X509Certificate[] chain(File pfx) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(pfx)) {
			store.load(in, PIN.toCharArray());
		}
		for (String alias : Collections.list(store.aliases())) {
			// Returns the chain of the first key entry, copied into an X509Certificate array; a
			// PFX without a key entry gives an empty array, and loading fails if the password is
			// not PIN.
			if (store.isKeyEntry(alias)) {
				return Arrays.copyOf(store.getCertificateChain(alias), store.getCertificateChain(alias).length, X509Certificate[].class);
			}
		}
		return new X509Certificate[0];
	}

	/** The main program's windows as StartCertManager wires them, on a stage of their own. */
	private static final class Program implements AutoCloseable {
		/**
		 * Controllers keyed by view path, as loadControllers returns them.
		 */
		final Map<String, AbstractController> controllers;
		final ViewController views;
		final Stage stage;

		@SuppressWarnings("unchecked")
		Program() throws Exception {
			// loadControllers is private in StartCertManager, so it is called by reflection to get
			// the controllers the program itself builds.
			Method load = StartCertManager.class.getDeclaredMethod("loadControllers");
			load.setAccessible(true);
			controllers = (Map<String, AbstractController>) load.invoke(new StartCertManager());
			views = new ViewController(controllers);
			// SMARTCARD_ACTIVATION is set to false before start, the PFX case these tests cover.
			views.getContext().register("SMARTCARD_ACTIVATION", false);
			stage = onFx(Stage::new);
			views.start(stage, MainViewController.class);
			// The constructor returns only once ActivatedCertsController has certificatesData, so
			// tests start with the recorded requests loaded.
			await(() -> field(controller(ActivatedCertsController.class), "certificatesData") != null, "the certificates table never fills");
		}

		<T> T controller(Class<T> type) {
			// Returns the first controller that is an instance of type; get throws
			// NoSuchElementException when none is.
			return type.cast(controllers.values().stream().filter(type::isInstance).findFirst().get());
		}

		AvailableCertificatesData data() {
			// The program's request data is the object registered under AVAILABLE_CERT_DATA in the
			// view context.
			return (AvailableCertificatesData) views.getContext().getRegisteredObject("AVAILABLE_CERT_DATA");
		}

		@Override
		public void close() throws Exception {
			// JavaFX requires a stage to be closed on the FX thread, hence onFx.
			onFx(() -> {
				stage.close();
				return null;
			});
		}
	}

	private static boolean key(Node node) {
		// setText sends no key events, so a release is fired by hand; returning true lets the call
		// be the value of an onFx lambda.
		Event.fireEvent(node, new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.UNDEFINED, false, false, false, false));
		return true;
	}

}
