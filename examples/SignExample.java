/*
 * Example of the signing library (012/013/022): signs the files named on the command line in each
 * format through SignatureFactory, with the key of a PFX opened by ANFControl.getInstancePFX (the PDF signed a
 * second time with a key on the SoftHSM2 token), a timestamp where the level asks for one, then validates each
 * output through ValidatorFactory and prints, per format, the file written and the validation result.
 * The signer's certificates come from the stand-in test CA; the timestamp authority (env tsu.url), the OCSP
 * responder (testca.ocsp.url, written in their AIA) and the TSL service (tsl.service.url) are the stand-ins of
 * stubs/. Run by examples/sign-example.sh <pdf> <xml> <any file> (README, "Signing library example").
 */
import com.renmetia.cryptotoken.ANFControl;
import com.renmetia.cryptotoken.ANFCryptoToken;
import com.renmetia.cryptotoken.sign.ar.params.ARSignatureParams;
import com.renmetia.cryptotoken.sign.asic.params.AsicCadesSignatureParams;
import com.renmetia.cryptotoken.sign.asic.params.AsicXadesSignatureParams;
import com.renmetia.cryptotoken.sign.cades.params.CadesSignatureParams;
import com.renmetia.cryptotoken.sign.factory.SignatureFactory;
import com.renmetia.cryptotoken.sign.pades.params.PadesSignatureParams;
import com.renmetia.cryptotoken.sign.pades.params.SignPosition;
import com.renmetia.cryptotoken.sign.pades.visible.builder.VisibleParamsBuilder;
import com.renmetia.cryptotoken.sign.params.CertificateParams;
import com.renmetia.cryptotoken.sign.params.CertificateParamsFactory;
import com.renmetia.cryptotoken.sign.smime.params.SMimeSignatureParams;
import com.renmetia.cryptotoken.sign.token.SignatureTokenFactory;
import com.renmetia.cryptotoken.sign.validation.SignatureResult;
import com.renmetia.cryptotoken.sign.validation.VerificationResult;
import com.renmetia.cryptotoken.sign.validation.validator.factory.ValidatorFactory;
import com.renmetia.cryptotoken.sign.xades.params.XadesSignatureParams;
import com.renmetia.cryptotoken.tkmanager.ManagerType;
import com.renmetia.oauth.json.JSONFactory;
import com.renmetia.pkcs11.jna.P11Manager;
import com.renmetia.pkcs11.provider.JNAProvider;

import eu.europa.esig.dss.enumerations.ASiCContainerType;
import eu.europa.esig.dss.enumerations.DigestAlgorithm;
import eu.europa.esig.dss.enumerations.SignatureLevel;
import eu.europa.esig.dss.enumerations.SignaturePackaging;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;

import stubs.testca.TestCA;

public class SignExample {

	interface Job {
		void run() throws Exception;
	}

	public static void main(String[] args) throws Exception {
		// Arguments: PDF, XML, any file, and an optional PKCS#11 module path. Output goes to
		// ./signed.
		File pdf = new File(args[0]), xml = new File(args[1]), any = new File(args[2]), out = new File("signed");
		out.mkdirs();
		// One password protects the PFX file and its key entry, and is also the token PIN.
		char[] pass = "1234".toCharArray();

		// the signer's key and certificate (stand-in test CA) in a PFX, opened as the program opens one
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		KeyPair keys = kpg.generateKeyPair();
		KeyStore p12 = KeyStore.getInstance("PKCS12");
		p12.load(null, pass);
		p12.setKeyEntry("firmante", keys.getPrivate(), pass, chain("CN=Firmante de ejemplo, O=ANF stand-in", keys.getPublic()));
		File pfx = new File(out, "firmante.pfx");
		try (FileOutputStream o = new FileOutputStream(pfx)) {
			p12.store(o, pass);
		}
		// The key is read back from the PFX file, the way a user-supplied PFX is opened.
		ANFCryptoToken token = ANFControl.get().getInstancePFX(pfx, pass);
		// Uses the first token serial and its first alias.
		String serial = token.getSerialNumberToken(0);
		CertificateParams cert = CertificateParamsFactory.createCertificateParams(
				SignatureTokenFactory.buildFrom(token, serial, token.getAlias(serial).nextElement()));

		SignatureFactory factory = new SignatureFactory();
		DigestAlgorithm sha256 = DigestAlgorithm.SHA256;
		File cades = new File(out, any.getName() + ".p7s"), xades = new File(out, "xades-" + xml.getName()),
				xmldsig = new File(out, "xmldsig-" + xml.getName()), pades = new File(out, "pades-" + pdf.getName()),
				asicC = new File(out, any.getName() + "-cades.asice"), asicX = new File(out, any.getName() + "-xades.asice"),
				smime = new File(out, any.getName() + ".smime"), ar = new File(out, any.getName() + ".ar"),
				pades2 = new File(out, "pades-token-" + pdf.getName());
		// A visible signature box 200 by 80 at (40, 40) on page 1, with autoPosition BELOW.
		SignPosition position = JSONFactory.buildObject("{\"x\":40,\"y\":40,\"w\":200,\"h\":80,\"page\":1,\"autoPosition\":\"BELOW\"}", SignPosition.class);

		// Each run signs and then validates. A failing format is printed, and the later ones still
		// run.
		run("CAdES", cades, () -> factory.cadesSignature().sign(
				new CadesSignatureParams(cert, sha256, SignatureLevel.CAdES_BASELINE_T, SignaturePackaging.ENVELOPING), any, cades));
		run("XAdES", xades, () -> factory.xadesSignature().sign(
				new XadesSignatureParams(cert, sha256, SignatureLevel.XAdES_BASELINE_T, SignaturePackaging.ENVELOPED), xml, xades));
		// Same parameter class as XAdES but at level B, so no timestamp is requested.
		run("XML-DSig", xmldsig, () -> factory.xmldsigSignature().sign(
				new XadesSignatureParams(cert, sha256, SignatureLevel.XAdES_BASELINE_B, SignaturePackaging.ENVELOPED), xml, xmldsig));
		run("PAdES", pades, () -> factory.padesSignature().sign(new PadesSignatureParams(cert, sha256, SignatureLevel.PAdES_BASELINE_T,
				SignaturePackaging.ENVELOPED, "Ejemplo", "Barcelona", new VisibleParamsBuilder().of(pdf, position).build()), pdf, pades));
		run("ASiC-CAdES", asicC, () -> factory.asicCadesSignature().sign(
				new AsicCadesSignatureParams(cert, sha256, SignatureLevel.CAdES_BASELINE_T, ASiCContainerType.ASiC_E), any, asicC));
		run("ASiC-XAdES", asicX, () -> factory.asicXadesSignature().sign(
				new AsicXadesSignatureParams(cert, sha256, SignatureLevel.XAdES_BASELINE_T, ASiCContainerType.ASiC_E), any, asicX));
		run("S/MIME", smime, () -> factory.smimeSignature().sign(
				new SMimeSignatureParams(cert, sha256, SignatureLevel.CAdES_BASELINE_T, null), any, smime));
		run("AR", ar, () -> factory.arSignature().sign(new ARSignatureParams(cert), any, ar));

		// the signed PDF signed again with a key on the SoftHSM2 token (PKCS11Libs/ST/stpkcs11.so), placed below
		run("PAdES token", pades2, () -> {
			// A fourth argument replaces the default module path.
			CertificateParams onToken = tokenCertificate(args.length > 3 ? args[3] : "/usr/lib/softhsm/libsofthsm2.so", pass);
			factory.padesSignature().sign(new PadesSignatureParams(onToken, sha256, SignatureLevel.PAdES_BASELINE_T,
					SignaturePackaging.ENVELOPED, "Ejemplo", "Barcelona", new VisibleParamsBuilder().of(pades, position).build()), pades, pades2);
		});
		// Ends the JVM even if library threads are still running.
		System.exit(0);
	}

	/** certificate of the stand-in test CA for the key, with the CA after it */
	private static X509Certificate[] chain(String subject, PublicKey key) throws Exception {
		TestCA ca = TestCA.get();
		// Critical key usage with digitalSignature and nonRepudiation, which KeyUsageUtils reads
		// as both an authentication and a signature certificate.
		return new X509Certificate[] { ca.issue(new X500Name(subject), key, 30,
				List.of(new Extension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation).getEncoded()))),
				ca.getCertificate() };
	}

	/** a key generated on the token and its certificate written there (as the tests make them), then the token as ANFControl lists it */
	private static CertificateParams tokenCertificate(String module, char[] pin) throws Exception {
		P11Manager p11 = new P11Manager(module);
		p11.initialize();
		// First present-token slot whose flags have bit 0x400 set. getAsLong throws if there is
		// none.
		long slot = Arrays.stream(p11.GetSlotList(true)).filter(s -> (p11.getTokenInfo(s).flags.longValue() & 0x400) != 0).findFirst().getAsLong();
		KeyStore store = KeyStore.getInstance("PKCS11", new JNAProvider(p11, slot));
		store.load(null, pin);
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", store.getProvider());
		kpg.initialize(new RSAKeyGenParameterSpec(2048, RSAKeyGenParameterSpec.F4));
		KeyPair keys = kpg.generateKeyPair();
		// A null key password: the PIN given to load covers access.
		store.setKeyEntry("firma", (PrivateKey) keys.getPrivate(), null, chain("CN=Firmante del token, O=ANF stand-in, C=ES", keys.getPublic()));
		// Listed only after the write, so the alias "firma" used below is present.
		ANFCryptoToken st = ANFControl.get().updateInstance(ManagerType.P11_ST);
		String serial = st.getSerialNumberToken(0);
		return CertificateParamsFactory.createCertificateParams(SignatureTokenFactory.buildFrom(st, serial, "firma", pin));
	}

	/** signs, then validates the output as a caller does: detectSignatureType, buildValidator, verifySignatures */
	private static void run(String format, File signed, Job sign) {
		try {
			sign.run();
			ValidatorFactory validators = new ValidatorFactory();
			// String.valueOf prints "null" for an undetected type instead of throwing.
			String type = String.valueOf(validators.detectSignatureType(signed));
			VerificationResult result = validators.buildValidator(signed).verifySignatures(signed);
			// An output with no signature still gets one line.
			if (result.getSignatureResults().isEmpty()) {
				System.out.printf("%-12s %s  %s  no signature found%n", format, signed, type);
			}
			for (SignatureResult s : result.getSignatureResults()) {
				String verdict = "valid";
				try {
					// Invalid results are signalled by throwing, and the message becomes the
					// verdict.
					s.validateSignatureResult();
				} catch (RuntimeException e) {
					verdict = "NOT valid: " + e.getMessage();
				}
				// The timestamp column is true whenever any timestamp data is present.
				System.out.printf("%-12s %s  %s %s  %s/%s  signer %s  timestamp %s  %s%n", format, signed, type, s.getSignatureLevel(),
						s.getValidationIndication(), s.getValidationSubIndication(), s.getSignCert() == null ? null
								: s.getSignCert().getSubjectX500Principal().getName(), !s.getTsData().isEmpty(), verdict);
			}
		} catch (Throwable e) {
			System.out.printf("%-12s %s  FAILED: %s%n", format, signed, e);
			e.printStackTrace();
		}
	}
}
