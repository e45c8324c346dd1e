/*
 * Stand-in for the OCSP responders of the ANF CAs (004 ANFOCSPClientImpl, DSS OnlineOCSPSource), which
 * the certificates of the stand-in test CA name in their AIA (TestCA writes the URL of system property
 * testca.ocsp.url there). Answers each POSTed OCSP request from it: for a certificate of the test CA
 * "good", or "revoked" when its serial is in the list the responder keeps (revoke(), or a file of hex
 * serials, one a line, read at each request); "unknown" for another issuer. Signed by a responder
 * certificate (id-kp-OCSPSigning, ocsp-nocheck) the test CA issues at start; the request's nonce is echoed.
 * Run: java stubs.ocsp.OcspResponder [port, default 8092] [revoked-serials file]
 */
package stubs.ocsp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import stubs.testca.TestCA;

public class OcspResponder {

	private final HttpServer server;
	private final Set<BigInteger> revoked = ConcurrentHashMap.newKeySet();
	private final Path revokedFile;
	private final X509CertificateHolder[] chain;
	private final ContentSigner signer;
	private final RespID responderId;

	public OcspResponder(int port, Path revokedFile) throws IOException, GeneralSecurityException {
		this.revokedFile = revokedFile;
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		KeyPair keys = kpg.generateKeyPair();
		X509Certificate cert = TestCA.get().issue(new X500Name("CN=Stand-in OCSP responder, O=ANF stand-in, C=ES"), keys.getPublic(), 365,
				List.of(new Extension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_OCSPSigning).getEncoded()),
						new Extension(OCSPObjectIdentifiers.id_pkix_ocsp_nocheck, false, DERNull.INSTANCE.getEncoded())));
		try {
			chain = new X509CertificateHolder[] { new JcaX509CertificateHolder(cert), new JcaX509CertificateHolder(TestCA.get().getCertificate()) };
			signer = new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate());
			responderId = new RespID(chain[0].getSubject());
		} catch (org.bouncycastle.operator.OperatorCreationException e) {
			throw new GeneralSecurityException(e);
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
	}

	public static void main(String[] args) throws Exception {
		OcspResponder ocsp = new OcspResponder(args.length > 0 ? Integer.parseInt(args[0]) : 8092, args.length > 1 ? Path.of(args[1]) : null);
		ocsp.start();
		System.out.println("OCSP responder on " + ocsp.getUrl());
	}

	/** from now on the certificate with this serial, issued by the test CA, is answered revoked */
	public void revoke(BigInteger serial) {
		revoked.add(serial);
	}

	private boolean isRevoked(BigInteger serial) throws IOException {
		if (revokedFile != null && Files.exists(revokedFile)) {
			for (String line : Files.readAllLines(revokedFile)) {
				if (!line.isBlank() && new BigInteger(line.trim(), 16).equals(serial)) {
					return true;
				}
			}
		}
		return revoked.contains(serial);
	}

	private byte[] answer(OCSPReq request) throws Exception {
		BasicOCSPRespBuilder builder = new BasicOCSPRespBuilder(responderId);
		X509CertificateHolder ca = chain[1];
		Date now = new Date();
		for (Req req : request.getRequestList()) {
			CertificateID id = req.getCertID();
			CertificateStatus status;
			if (!id.matchesIssuer(ca, new JcaDigestCalculatorProviderBuilder().build())) {
				status = new UnknownStatus();
			} else if (isRevoked(id.getSerialNumber())) {
				status = new RevokedStatus(new Date(now.getTime() - 60_000L), CRLReason.keyCompromise);
			} else {
				status = CertificateStatus.GOOD;
			}
			builder.addResponse(id, status, now, new Date(now.getTime() + 3_600_000L), null);
		}
		Extension nonce = request.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
		if (nonce != null) {
			builder.setResponseExtensions(new Extensions(nonce));
		}
		return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, builder.build(signer, chain, now)).getEncoded();
	}

	private void handle(HttpExchange ex) throws IOException {
		try (ex) {
			byte[] reply;
			try {
				reply = answer(new OCSPReq(ex.getRequestBody().readAllBytes()));
			} catch (Exception e) {
				reply = new OCSPRespBuilder().build(OCSPRespBuilder.MALFORMED_REQUEST, null).getEncoded();
			}
			ex.getResponseHeaders().set("Content-Type", "application/ocsp-response");
			ex.sendResponseHeaders(200, reply.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(reply);
			}
		} catch (org.bouncycastle.cert.ocsp.OCSPException e) {
			throw new IOException(e);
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
