package anf.jfxclient.ui.formInputs;

import static anf.jfxclient.FxTests.onFx;
import static anf.jfxclient.FxTests.startFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import anf.jfxclient.api.ActivatorPFX;
import anf.jfxclient.resourceBundle.ResourceBundleManager;

import com.fasterxml.jackson.databind.JsonNode;
import com.renmetia.cert.generator.CertGenerationResult;
import com.renmetia.cert.profile.CertProfile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javafx.scene.Scene;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import old.requestJson.RequestJsonFormatterCreateCSRImpl;
import old.requestJson.RequestJsonFormatterImpl;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Create CSR module's form (FormGenerator, as CreateCSRController builds it) filled in as a user does, its
 * validation, and the CSR and PFX that ActivatorPFX.createCSRCert writes from it.
 */
class CreateCSRFormTest {

	private static Stage stage;

	@TempDir
	File dir;

	@BeforeAll
	static void toolkit() throws Exception {
		startFx();
		stage = onFx(Stage::new);
	}

	@AfterAll
	static void closeStage() throws Exception {
		onFx(() -> {
			stage.close();
			return null;
		});
	}

	/** the form of the profile, shown in a window as the module shows it */
	private static FormGenerator form(String profile) throws Exception {
		return onFx(() -> {
			VBox categoriesList = new VBox();
			FormGenerator form = new FormGenerator(categoriesList);
			form.fillDynamicData();
			stage.setScene(new Scene(categoriesList, 800, 1400));
			stage.show();
			stage.requestFocus();
			((ComboBox<String>) form.getFormControls().get("profileCombo").getControl()).setValue(profile);
			return form;
		});
	}

	/** types each value into its field and leaves it, or picks it in its list, as the user does */
	private static void fill(FormGenerator form, String... fieldValues) throws Exception {
		onFx(() -> {
			stage.getScene().getRoot().applyCss(); // skins for the new fields: a list fires its action from its skin
			Map<String, ControlContainerObject> controls = form.getFormControls();
			for (int i = 0; i < fieldValues.length; i += 2) {
				Control control = controls.get(fieldValues[i]).getControl();
				if (control instanceof ComboBox) {
					((ComboBox<String>) control).setValue(fieldValues[i + 1]);
				} else {
					control.requestFocus();
					((TextInputControl) control).setText(fieldValues[i + 1]);
					controls.get("profileCombo").getControl().requestFocus();
				}
			}
			return null;
		});
	}

	@Test
	void theFilledFormGivesACsrWithTheTypedSubjectAndAPfxWithItsKey() throws Exception {
		FormGenerator form = form("SSL_OV");
		String spain = ResourceBundleManager.getRequestBundle().getString("ES");
		fill(form, "organization", "Ejemplo SL", "serialNumber", "B12345678", "country", spain, "state", "Madrid", "city", "Getafe",
				"commonName", "www.ejemplo.test", "department", "Sistemas", "domains", "www.ejemplo.test,\nejemplo.test",
				"name", "Ana", "email", "ana@ejemplo.test", "phone_prefix", "+34", "phone", "600111222");
		assertEquals(List.of(), onFx(() -> FormValidator.validate(form.getFormControls())));

		// as CreateCSRController.createCSR and createCSRCert call them
		CertProfile profile = CertProfileMapper.mapJsonNodeToCertProfile(form.getJsonNode(), form.getProfile());
		File csr = new File(dir, "1.csr");
		File pfx = new File(dir, "1.pfx");
		CertGenerationResult result = new ActivatorPFX().createCSRCert(profile, "secreto".toCharArray(), csr, pfx);
		assertNotNull(result.getSelfSignedCert());

		PKCS10CertificationRequest request;
		try (PEMParser pem = new PEMParser(new FileReader(csr))) {
			request = (PKCS10CertificationRequest) pem.readObject();
		}
		assertTrue(request.isSignatureValid(new JcaContentVerifierProviderBuilder().build(request.getSubjectPublicKeyInfo())));
		assertEquals(new X500Name("SERIALNUMBER=B12345678,C=ES,ST=Madrid,L=Getafe,O=Ejemplo SL"), request.getSubject());
		Extensions extensions = Extensions.getInstance(
				request.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest)[0].getAttrValues().getObjectAt(0));
		assertEquals(Arrays.asList(new GeneralName(GeneralName.dNSName, "www.ejemplo.test"), new GeneralName(GeneralName.dNSName, "ejemplo.test")),
				Arrays.asList(GeneralNames.fromExtensions(extensions, Extension.subjectAlternativeName).getNames()));

		KeyStore store = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(pfx)) {
			store.load(in, "secreto".toCharArray());
		}
		String alias = store.aliases().nextElement();
		X509Certificate cert = (X509Certificate) store.getCertificate(alias);
		assertEquals(new JcaPKCS10CertificationRequest(request).getPublicKey(), cert.getPublicKey());
		assertEquals(cert.getSubjectX500Principal(), cert.getIssuerX500Principal());
		assertNotNull(store.getKey(alias, "secreto".toCharArray()));

		// the CIF of a public body ends in a control letter
		fill(form, "serialNumber", "Q2826000H");
		assertEquals(List.of(), onFx(() -> FormValidator.validate(form.getFormControls())));
	}

	@Test
	void anEmptyFieldAMalformedSpanishTaxIdAndEmailAreEachReported() throws Exception {
		FormGenerator form = form("SSL_OV");
		String spain = ResourceBundleManager.getRequestBundle().getString("ES");
		fill(form, "organization", "Ejemplo SL", "serialNumber", "1234", "country", spain, "state", "Madrid", "city", "Getafe",
				"department", "Sistemas", "domains", "www.ejemplo.test", "name", "Ana", "email", "ana@", "phone_prefix", "+34",
				"phone", "600111222");
		List<String> errors = onFx(() -> FormValidator.validate(form.getFormControls()));
		assertEquals(List.of("- Información requerida incompleta. Por favor, complete los datos que han sido resaltados.",
				ResourceBundleManager.getApplicationBundle().getString("malformmedCIF"),
				ResourceBundleManager.getApplicationBundle().getString("malformmedEmail")), errors);
		assertEquals(ControlContainerObject.errorStyle, form.getFormControls().get("commonName").getControl().getStyle());
	}

	@Test
	void aTextFieldReportsItsValueOnceWhenLeft() throws Exception {
		List<Object> reported = new ArrayList<>();
		onFx(() -> {
			FormTextField field = new FormTextField(new TitledPane("t", new VBox()), "city", 1, reported::add);
			TextField next = new TextField();
			stage.setScene(new Scene(new VBox(field.getControl(), next)));
			stage.show();
			stage.requestFocus();
			field.getControl().requestFocus();
			next.requestFocus();
			return null;
		});
		assertEquals(1, reported.size());
	}

	@Test
	void theSealAndSedeFieldsOfTheOldFormatterKeepTheirOwnValues() {
		JsonNode json = new RequestJsonFormatterCreateCSRImpl(new RequestJsonFormatterImpl()).format("{\"request\":{"
				+ "\"certAttributes\":{\"name\":\"Org\"},\"sealAttributes\":{\"name\":\"Sello\"},"
				+ "\"sedeAttributes\":{\"name\":\"Ana\",\"surname\":\"Ruiz\"}}}");
		assertEquals("Sello", json.at("/request/sealAttributes/sealName").asText());
		assertEquals("Ana Ruiz", json.at("/request/sedeAttributes/sedeRepresent").asText());
		assertFalse(json.at("/request/sedeAttributes").has("sedeName"));
	}
}
