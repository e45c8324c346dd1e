/*
 * One test runs Main three times against a single CredentialServer. Between runs, it moves the
 * serial through registration and SMS verification with an IClient, and it compares only the tail
 * of what each run prints.
 */
package com.renmetia.ws.credential;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renmetia.ws.credential.client.factory.FactoryClient;
import com.renmetia.ws.credential.client.interfaces.IClient;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

import stubs.credential.CredentialServer;

/**
 * The credential client's Main asks the credential stand-in (setting credential.server.url) whether its
 * certificate's serial is authorized and prints the answer: unknown, registered awaiting 2FA, then authorized.
 */
class MainTest {

	/**
	 * The registered certificate carries this serial, and the code calls use it; the assertions
	 * rely on Main asking about this same serial.
	 */
	private static final String SERIAL = "101939834021328979";

	private static String run() {
		// Saved so that stdout is restored in finally even if Main throws.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush makes each print reach the buffer before it is read.
		System.setOut(new PrintStream(printed, true));
		try {
			Main.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		return printed.toString();
	}

	@Test
	void printsTheAuthorizationOfItsSerial() throws Exception {
		// Port 0 lets the server bind a free port.
		CredentialServer server = new CredentialServer(0);
		server.start();
		System.setProperty("credential.server.url", server.getUrl());
		try {
			// Only the end of the output holds the verdict, so the test compares with endsWith.
			assertTrue(run().endsWith("KO ERROR CREDENTIAL_WITH_SERIAL_CERT_NOT_FOUND NO_ERROR"));

			KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
			// A 1024-bit key keeps generation quick; the key only has to sign its own certificate.
			kpg.initialize(1024);
			KeyPair kp = kpg.generateKeyPair();
			X500Name name = new X500Name("CN=Jane Doe");
			IClient client = new FactoryClient().getClient(server.getUrl(), 5000);
			// Self-signed with the same name as issuer and subject, and valid for one day
			// (86400000 ms).
			client.registerCredential(new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
					new BigInteger(SERIAL), new Date(), new Date(System.currentTimeMillis() + 86400000L), name, kp.getPublic())
					.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate()))));
			assertTrue(run().endsWith("KO ERROR NEED_SMS_DOBLE_FACTOR_AUTH NO_ERROR"));

			assertTrue(client.sendCodeSms(SERIAL).isSucceded());
			// Reads the code the server recorded for the serial on sendCodeSms and sends it back
			// as an int.
			assertTrue(client.checkCode(Integer.parseInt(server.getSentCode(SERIAL)), SERIAL).isSucceded());
			assertTrue(run().endsWith("OK MESSAGE NO_ERROR NO_ERROR"));
		} finally {
			// Cleared before the server stops so that later tests never pick up a URL pointing at
			// a stopped server.
			System.clearProperty("credential.server.url");
			server.stop();
		}
	}
}
