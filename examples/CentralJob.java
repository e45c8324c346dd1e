/*
 * README example (not part of the build) of 004's ManagerType.SERVER manager: the tray app's user, that user's
 * certificates on the central server, a key pair and CSR there, the certificate the stand-in test CA issues for it,
 * a signature checked with that certificate, a PIN change (type the verification code the central stand-in logs
 * in the keyboard window) and the removal. PIN and PUK are handed to the keyboard handler as a caller that asked
 * them itself would. A refused login or a failed step is printed and ends the run.
 * Run: java -cp <classpath> examples/CentralJob.java
 */
import com.renmetia.cryptotoken.ANFControl;
import com.renmetia.cryptotoken.ANFCryptoToken;
import com.renmetia.cryptotoken.auth.PasswordContainer;
import com.renmetia.cryptotoken.auth.PasswordContainerFactory;
import com.renmetia.cryptotoken.device.CertificateInfo;
import com.renmetia.cryptotoken.tkmanager.ManagerType;
import com.renmetia.cryptotoken.ui.keyboard.handler.KeyBoardHandler;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;

import stubs.testca.TestCA;

public class CentralJob {

	static void typed(String id, String value) {
		PasswordContainer c = PasswordContainerFactory.getContainer();
		c.setPassword(value);
		KeyBoardHandler.add(id, c);
	}

	static void list(ANFCryptoToken token) {
		List<CertificateInfo> certs = ANFControl.get().getDeviceManager().getCertificates(token);
		System.out.println("certificates of " + token.getSerialNumberToken(0) + ": " + certs.size());
		certs.forEach(c -> System.out.println("  " + c.getAlias() + ": " + c.getCert().getSubjectX500Principal()
				+ " issued by " + c.getCert().getIssuerX500Principal()));
	}

	public static void main(String[] args) {
		try {
			job();
			System.exit(0);
		} catch (Throwable e) {
			System.out.println("failed: " + e);
			System.exit(1);
		}
	}

	static void job() throws Throwable {
		ANFControl control = ANFControl.get();
		control.startTokenDetectorThreads(false, false, false, true);
		ANFCryptoToken token = control.getInstance(ManagerType.SERVER);
		if (token.getTokenCount() == 0) {
			throw new IllegalStateException("no user logged in on the central server: the login of the tray app's user was refused (see the log) or no tray app runs");
		}
		String user = token.getSerialNumberToken(0);
		list(token);

		typed(user + "-firma", "1111");
		typed(user + "-firma-puk", "2222");
		JcaPKCS10CertificationRequest csr = new JcaPKCS10CertificationRequest(token.getTKManager(0).generateRequest("firma",
				new X500Name("CN=" + user + " Prueba"), BigInteger.TEN, new Date(), new Date(System.currentTimeMillis() + 86400000L),
				2048, new DERSet(), "SHA256withRSA"));
		X509Certificate cert = TestCA.get().issue(csr.getSubject(), csr.getPublicKey(), 365, List.of());
		typed("firma", "1111");
		token.importCertificate(user, "firma", new X509Certificate[] { cert, TestCA.get().getCertificate() });
		list(token);

		byte[] data = "datos a firmar".getBytes(StandardCharsets.UTF_8);
		typed(user + "-firma", "1111");
		byte[] signed = token.signData(user, "firma", data, "SHA256withRSA");
		Signature verify = Signature.getInstance("SHA256withRSA");
		verify.initVerify(cert);
		verify.update(data);
		System.out.println("signature verified with the certificate: " + verify.verify(signed));

		typed(user + "-firmaold-pin", "1111");
		typed(user + "-firmanew-pin", "3333");
		typed(user + "-firmanew-puk", "4444");
		System.out.println("type the verification code the central stand-in logged in the keyboard window");
		System.out.println("PIN changed: " + token.changePIN(user, "firma"));
		System.out.println("signature with the new PIN verified: "
				+ token.verifyData(user, "firma", data, token.signData(user, "firma", data, "SHA256withRSA", "3333".toCharArray()), "SHA256withRSA"));

		token.removeCertificate(user, "firma");
		list(token);
	}
}
