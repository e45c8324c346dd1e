/*
 * Runs a real Bouncy Castle time-stamp responder behind a local JDK HttpServer and drives
 * TSAClientANF against it. The @BeforeAll method builds a CA, a user certificate issued by it and
 * a self-signed TSA certificate, then serves /tsa on a free loopback port and records each
 * request's headers in received. The first test checks the token's imprint and policy, then
 * decrypts the OTP-keyed authorization headers the client sent. The second test makes the server
 * answer for a different nonce and expects TSUException. Both tests share the static server and
 * flags, so each one sets answerOtherNonce itself before its call.
 */
package com.renmetia.timestamp.client.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.renmetia.timestamp.exception.TSUException;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.kamranzafar.otp.OTP;

class TSAClientANFTest {

	/**
	 * The only policy respGen accepts, and the one the first test expects in the token.
	 */
	private static final String ANF_POLICY = "1.3.6.1.4.1.18332.5.1";

	/**
	 * Its serial must come back, encrypted, in the authorization-issuer header.
	 */
	private static X509Certificate ca;
	/**
	 * Issued by ca; its serial must come back, encrypted, in the authorization-user header.
	 */
	private static X509Certificate user;
	private static HttpServer server;
	private static String url;
	/**
	 * Written on the server's handler thread and read on the test thread, hence volatile; each new
	 * request overwrites it.
	 */
	private static volatile Headers received;
	/**
	 * When true, the handler answers a copy of the request whose nonce is one higher, so the reply
	 * no longer matches what the client sent.
	 */
	private static volatile boolean answerOtherNonce;

	@BeforeAll
	static void tsa() throws Exception {
		Security.addProvider(new BouncyCastleProvider());
		KeyPair caKeys = keys();
		ca = cert("CN=Test CA", caKeys.getPublic(), "CN=Test CA", caKeys.getPrivate(), new BasicConstraints(true), null);
		user = cert("CN=Usuario", keys().getPublic(), "CN=Test CA", caKeys.getPrivate(), null, null);
		KeyPair tsaKeys = keys();
		// Bouncy Castle's TimeStampTokenGenerator rejects a signing certificate unless its
		// extended key usage is critical and limited to timeStamping, which is why cert marks that
		// extension critical.
		X509Certificate tsaCert = cert("CN=TSA", tsaKeys.getPublic(), "CN=TSA", tsaKeys.getPrivate(), null, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
		TimeStampTokenGenerator tokenGen = new TimeStampTokenGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(tsaKeys.getPrivate()), tsaCert),
				new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1)), new ASN1ObjectIdentifier("1.2.3.4"));
		// Puts the TSA certificate inside every token.
		tokenGen.addCertificates(new JcaCertStore(List.of(tsaCert)));
		// Accepts any digest in TSPAlgorithms.ALLOWED but only the ANF policy; a request that
		// names another policy gets a rejection response instead of a token.
		TimeStampResponseGenerator respGen = new TimeStampResponseGenerator(tokenGen, TSPAlgorithms.ALLOWED, Set.of(new ASN1ObjectIdentifier(ANF_POLICY)));

		// Port 0 makes the system pick a free port.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/tsa", ex -> {
			try {
				// Stored before the body is parsed, so the headers are recorded even if parsing
				// then fails.
				received = ex.getRequestHeaders();
				TimeStampRequest req = new TimeStampRequest(ex.getRequestBody().readAllBytes());
				if (answerOtherNonce) {
					TimeStampRequestGenerator other = new TimeStampRequestGenerator();
					other.setReqPolicy(req.getReqPolicy());
					other.setCertReq(true);
					// Copies the policy and certReq and bumps only the nonce; if a request carried
					// no nonce, getNonce would give null and the call would end in the 500 branch.
					req = other.generate(req.getMessageImprintAlgOID(), req.getMessageImprintDigest(), req.getNonce().add(BigInteger.ONE));
				}
				// respGen checks the request against the accepted algorithms and policy; a granted
				// token and a rejection are both encoded and sent with status 200.
				byte[] resp = respGen.generate(req, BigInteger.valueOf(System.nanoTime()), new Date()).getEncoded();
				ex.getResponseHeaders().set("Content-Type", "application/timestamp-reply");
				ex.sendResponseHeaders(200, resp.length);
				try (OutputStream out = ex.getResponseBody()) {
					out.write(resp);
				}
			} catch (Exception e) {
				// Any parse or generation failure becomes a bodiless 500.
				ex.sendResponseHeaders(500, -1);
			}
		});
		server.start();
		// Built from the port actually bound, since 0 was requested.
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/tsa";
	}

	@AfterAll
	static void stop() {
		server.stop(0);
	}

	@Test
	void timestampsWithOtpCertificateHeaders() throws Exception {
		// Reset explicitly because the flag is static and test order is not fixed.
		answerOtherNonce = false;
		byte[] imprint = MessageDigest.getInstance("SHA-256").digest("documento".getBytes(StandardCharsets.UTF_8));

		TimeStampToken token = new TSAClientANF(url, new X509Certificate[] { user, ca }, "usuario", "clave").getTimeStampToken(imprint);

		assertArrayEquals(imprint, token.getTimeStampInfo().getMessageImprintDigest());
		assertEquals(ANF_POLICY, token.getTimeStampInfo().getPolicy().getId());
		String nonce = new String(Base64.getDecoder().decode(received.getFirst("authorization-param")));
		// The 32-digit code from key 12345678 and the nonce gives 32 bytes, an AES-256 key, which
		// must match the key the client used for the three encrypted headers.
		SecretKeySpec key = new SecretKeySpec(OTP.generate("12345678", nonce, 32, "totp").getBytes(), "AES");
		// Each encrypted header must decrypt to a decimal serial (user, then issuer) or to the
		// password.
		assertEquals(user.getSerialNumber().toString(), decrypt(received.getFirst("authorization-user"), key));
		assertEquals(ca.getSerialNumber().toString(), decrypt(received.getFirst("authorization-issuer"), key));
		assertEquals("clave", decrypt(received.getFirst("authorization-key"), key));
		// The password also travels as plain HTTP Basic credentials.
		assertEquals("Basic " + Base64.getEncoder().encodeToString("usuario:clave".getBytes()), received.getFirst("Authorization"));
	}

	@Test
	void responseToAnotherNonceIsRejected() throws Exception {
		answerOtherNonce = true;
		byte[] imprint = MessageDigest.getInstance("SHA-256").digest("documento".getBytes(StandardCharsets.UTF_8));

		// Uses the constructor without certificates; the nonce mismatch must surface as
		// TSUException rather than yield a token.
		assertThrows(TSUException.class, () -> new TSAClientANF(url, "usuario", "clave").getTimeStampToken(imprint));
	}

	private static String decrypt(String header, SecretKeySpec key) throws Exception {
		// The layout is a 16-byte IV, AES's block size, followed by the ciphertext.
		byte[] data = Base64.getDecoder().decode(header);
		// OFB acts as a stream cipher, so with NoPadding the plaintext is as long as the
		// ciphertext: data.length minus 16.
		Cipher cipher = Cipher.getInstance("AES/OFB/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(Arrays.copyOf(data, 16)));
		return new String(cipher.doFinal(data, 16, data.length - 16));
	}

	private static KeyPair keys() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		return kpg.generateKeyPair();
	}

	private static X509Certificate cert(String subject, PublicKey key, String issuer, PrivateKey issuerKey, BasicConstraints bc, ExtendedKeyUsage eku) throws Exception {
		// Serials come from System.nanoTime to keep them apart; the certificate is valid from one
		// minute ago (60000 ms) to one hour ahead (3600000 ms).
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer), BigInteger.valueOf(System.nanoTime()),
				new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() + 3600000), new X500Name(subject), key);
		if (bc != null) {
			builder.addExtension(Extension.basicConstraints, true, bc);
		}
		if (eku != null) {
			builder.addExtension(Extension.extendedKeyUsage, true, eku);
		}
		// Signed with the issuer's key, so passing the subject's own private key yields a
		// self-signed certificate.
		return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)));
	}
}
