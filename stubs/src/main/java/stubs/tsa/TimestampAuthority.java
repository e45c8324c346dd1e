/*
 * Stand-in for the ANF timestamp authority (RFC 3161) that 022 TSAClientANF calls at env tsu.url.
 * Its certificate is issued at start by the stand-in test CA (stubs.testca.TestCA) for time-stamping;
 * each POSTed TimeStampReq gets a granted reply computed by BouncyCastle from it: same nonce and
 * imprint, policy 1.3.6.1.4.1.18332.5.1, ESS signing-certificate attribute, TSA certificate included.
 * The authorization-* headers are not checked. Run: java stubs.tsa.TimestampAuthority [port, default 8090]
 */
package stubs.tsa;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

import stubs.testca.TestCA;

public class TimestampAuthority {

	public static final String POLICY = "1.3.6.1.4.1.18332.5.1";
	private final HttpServer server;
	private final TimeStampResponseGenerator generator;
	private final AtomicLong serial = new AtomicLong(System.currentTimeMillis());

	public TimestampAuthority(int port) throws IOException, GeneralSecurityException {
		try {
			KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
			kpg.initialize(2048);
			KeyPair keys = kpg.generateKeyPair();
			X509Certificate cert = TestCA.get().issue(new X500Name("CN=Stand-in TSA, O=ANF stand-in, C=ES"), keys.getPublic(), 365,
					List.of(new Extension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping).getEncoded()),
							new Extension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature).getEncoded())));
			TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(
					new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
							.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate()), cert),
					new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256)),
					new ASN1ObjectIdentifier(POLICY));
			tokens.addCertificates(new JcaCertStore(List.of(cert, TestCA.get().getCertificate())));
			generator = new TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED, Set.of(new ASN1ObjectIdentifier(POLICY)));
		} catch (org.bouncycastle.operator.OperatorCreationException | org.bouncycastle.tsp.TSPException e) {
			throw new GeneralSecurityException(e);
		}
		// Binds only to the loopback address, so unlike the public timestamp authority it stands
		// in for, it can be reached only from the same machine; getUrl gives that address as
		// localhost with the bound port.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
	}

	public static void main(String[] args) throws Exception {
		TimestampAuthority tsa = new TimestampAuthority(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
		tsa.start();
		System.out.println("timestamp authority on " + tsa.getUrl());
	}

	private void handle(HttpExchange ex) throws IOException {
		try (ex) {
			byte[] reply;
			try {
				TimeStampRequest request = new TimeStampRequest(ex.getRequestBody().readAllBytes());
				reply = generator.generate(request, BigInteger.valueOf(serial.incrementAndGet()), new Date()).getEncoded();
			} catch (Exception e) {
				ex.sendResponseHeaders(400, -1);
				return;
			}
			ex.getResponseHeaders().set("Content-Type", "application/timestamp-reply");
			ex.sendResponseHeaders(200, reply.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(reply);
			}
		}
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public String getUrl() {
		return "http://localhost:" + server.getAddress().getPort() + "/";
	}
}
