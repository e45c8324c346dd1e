/*
 * Stand-in for the ANF TSL validation service (system property / env tsl.service.url) that 012
 * ANFTSLServiceCertificateSource and 004 TSLController (TSLValidationCertClient) call. Its trusted list
 * holds one trusted service: the stand-in test CA (stubs.testca.TestCA), a granted CA/QC service. Each
 * answer is computed from the request against that CA: /validate/tsl/known (DER certificate: 200 when it
 * is the CA, else 404), /tsl/validate/certby (the CA when it matches the identifier, digest, key, SKI or
 * name asked for), /validate/tsl/trust-service (DER: the CA's trust service, else 404),
 * /validate/tsl/cert (a chain the CA issued: the CA as the TSL identity, else success=false), and
 * /validate/tsl/info-id, /validate/tsl/lotl-info-id (the list holding that service, by its DSS identifier).
 * Run: java stubs.tsl.TslService [port, default 8091]
 */
package stubs.tsl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;
import java.util.TimeZone;

import eu.europa.esig.dss.enumerations.DigestAlgorithm;
import eu.europa.esig.dss.model.tsl.LOTLInfo;
import eu.europa.esig.dss.model.tsl.TLInfo;

import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;

import stubs.testca.TestCA;

public class TslService {

	private static final ObjectMapper mapper = new ObjectMapper();
	private static final String CA_QC = "http://uri.etsi.org/TrstSvc/Svctype/CA/QC";
	private static final String GRANTED = "http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/granted";
	private final HttpServer server;
	private final X509Certificate ca;

	public TslService(int port) throws IOException, GeneralSecurityException {
		ca = TestCA.get().getCertificate();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/validate/tsl/known", ex -> reply(ex, isCA(ex) ? 200 : 404, ""));
		server.createContext("/tsl/validate/certby", this::certBy);
		server.createContext("/validate/tsl/trust-service", this::trustService);
		server.createContext("/validate/tsl/cert", this::validateChain);
		server.createContext("/validate/tsl/info-id", ex -> infoById(ex, "tl"));
		server.createContext("/validate/tsl/lotl-info-id", ex -> infoById(ex, "lotl"));
	}

	public static void main(String[] args) throws Exception {
		TslService tsl = new TslService(args.length > 0 ? Integer.parseInt(args[0]) : 8091);
		tsl.start();
		System.out.println("TSL service on " + tsl.getUrl());
	}

	private boolean isCA(HttpExchange ex) throws IOException {
		return Arrays.equals(ex.getRequestBody().readAllBytes(), encoded());
	}

	private byte[] encoded() {
		try {
			return ca.getEncoded();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private void certBy(HttpExchange ex) throws IOException {
		JsonNode req = mapper.readTree(ex.getRequestBody()).path("request");
		Base64.Decoder b64 = Base64.getDecoder();
		boolean match;
		try {
			byte[] ski = new JcaX509ExtensionUtils().createSubjectKeyIdentifier(ca.getPublicKey()).getKeyIdentifier();
			switch (req.path("method").asText()) {
			case "identifier" -> {
				JsonNode id = req.path("identifier");
				match = id.hasNonNull("ski") ? Arrays.equals(b64.decode(id.get("ski").asText()), ski)
						: Arrays.equals(b64.decode(id.path("issuerName").asText()), ca.getIssuerX500Principal().getEncoded())
								&& new BigInteger(id.path("serialNumber").asText("0")).equals(ca.getSerialNumber());
			}
			case "digest" -> match = Arrays.equals(b64.decode(req.path("digest").asText()),
					DigestAlgorithm.forName(req.path("digestAlgorithm").asText()).getMessageDigest().digest(encoded()));
			case "key" -> match = Arrays.equals(b64.decode(req.path("publicKey").asText()), ca.getPublicKey().getEncoded());
			case "ski" -> match = Arrays.equals(b64.decode(req.path("ski").asText()), ski);
			case "issuerName" -> match = Arrays.equals(b64.decode(req.path("issuerName").asText()), ca.getSubjectX500Principal().getEncoded());
			default -> match = false;
			}
		} catch (GeneralSecurityException | RuntimeException e) {
			match = false;
		}
		ObjectNode resp = mapper.createObjectNode();
		resp.putObject("response").put("success", true).putArray("certList").addAll(
				match ? List.of(mapper.getNodeFactory().textNode(Base64.getEncoder().encodeToString(encoded()))) : List.of());
		reply(ex, 200, resp.toString());
	}

	private void trustService(HttpExchange ex) throws IOException {
		if (!isCA(ex)) {
			reply(ex, 404, "");
			return;
		}
		String name = ca.getSubjectX500Principal().getName();
		ObjectNode props = mapper.createObjectNode();
		ObjectNode p = props.putArray("properties").addObject();
		p.set("tlInfo", listInfo("tl"));
		p.set("lotlInfo", listInfo("lotl"));
		ObjectNode tsp = p.putObject("trustServiceProvider").put("territory", "ES");
		tsp.putObject("names").putArray("EN").add("ANF stand-in");
		ObjectNode service = p.putObject("trustService").putArray("immutableList").addObject().put("type", CA_QC).put("status", GRANTED)
				.put("startDate", date(ca.getNotBefore()));
		service.putObject("names").putArray("EN").add(name);
		service.putArray("conditionsForQualifiers");
		service.putArray("additionalServiceInfoUris");
		service.putArray("serviceSupplyPoints");
		reply(ex, 200, props.toString());
	}

	/** the trusted list ("tl") or list of lists ("lotl") holding the CA's service, as TLinfoJson/LOTLInfoJson read it */
	private ObjectNode listInfo(String list) {
		ObjectNode info = mapper.createObjectNode().put("url", getUrl() + "/" + list);
		info.putObject("downloadInfoRecord");
		info.putObject("parsingInfoRecord").put("territory", "ES").put("version", 5).put("sequenceNumber", 1)
				.put("issueDate", date(ca.getNotBefore())).put("nextUpdateDate", date(ca.getNotAfter()));
		info.putObject("validationInfoRecord").put("indication", "TOTAL_PASSED");
		return info;
	}

	/** /validate/tsl/info-id and /lotl-info-id: the list whose DSS identifier (from its URL) is the one posted */
	private void infoById(HttpExchange ex, String list) throws IOException {
		String id = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
		String url = getUrl() + "/" + list;
		boolean found = id.equals(list.equals("tl") ? new TLInfo(null, null, null, url).getDSSId().asXmlId()
				: new LOTLInfo(null, null, null, url).getDSSId().asXmlId());
		reply(ex, found ? 200 : 404, found ? listInfo(list).toString() : "");
	}

	private void validateChain(HttpExchange ex) throws IOException {
		JsonNode req = mapper.readTree(ex.getRequestBody()).path("request");
		boolean issued = false;
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			for (JsonNode hex : req.path("certificateChain")) {
				X509Certificate cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(HexFormat.of().parseHex(hex.asText())));
				if (cert.getIssuerX500Principal().equals(ca.getSubjectX500Principal())) {
					cert.verify(ca.getPublicKey());
					issued = true;
				}
			}
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			issued = false;
		}
		ObjectNode resp = mapper.createObjectNode();
		ObjectNode r = resp.putObject("response").put("success", issued);
		if (issued) {
			r.put("tslIdCert", HexFormat.of().formatHex(encoded())).put("serviceType", CA_QC).put("qualifiedService", true)
					.put("tslName", "Stand-in TSL").putObject("currentServiceStatus").put("status", GRANTED);
		} else {
			r.put("error", "ERR_CERT_NOT_IN_TSL");
		}
		reply(ex, 200, resp.toString());
	}

	private static String date(Date date) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(date);
	}

	private static void reply(HttpExchange ex, int code, String body) throws IOException {
		try (ex) {
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "application/json");
			ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
			if (bytes.length > 0) {
				try (OutputStream out = ex.getResponseBody()) {
					out.write(bytes);
				}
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
		return "http://localhost:" + server.getAddress().getPort();
	}
}
