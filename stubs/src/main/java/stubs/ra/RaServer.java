/*
 * Stand-in for the certification authority's RA / certificate API (config.properties <env>.server.url) and its
 * OAuth token endpoint (<env>.oauth.server.url), as the program's clients call them (018 AbstractClient). The requests are
 * files the user writes (RaStore: one JSON per locator in a folder); every reply is computed from them and from what
 * the program sends, and the certificates are issued by the stand-in test CA (stubs.testca.TestCA).
 * Endpoints: /oauth/token (Basic auth of a client of config.properties, HS256 JWT), /registry/sms-required and
 * /request/sms-required, B1 /registry/download-signed-request, B2 /ssl-request/upload, B3 /cert/download,
 * B4 /request/download-pkcs10, /renovation/link, /renovation/status, /renovation/validate, B7 /csr-request; and,
 * through SigService, the .sig service C1 /sig/download, B5 /request/activate and the portal's B6 /download/issued-pkcs7.
 * Run: java stubs.ra.RaServer <requests folder> [port, default 8081]
 */
package stubs.ra;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.renmetia.cert.profile.CertProfile;
import com.renmetia.cert.profile.CertProfileFactory;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.Executors;

import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

public class RaServer {

	private static final ObjectMapper mapper = new ObjectMapper();
	private final HttpServer server;
	private final RaStore store;
	private final Properties clients = new Properties();
	private final Algorithm tokenKey;
	private final SigService sig;

	/** A JSON endpoint: gets the inner object of {"request":{...}} (or the query of a GET), returns the response object. */
	interface Handler {
		ObjectNode apply(JsonNode request) throws Exception;
	}

	public RaServer(File requests, int port) throws IOException {
		store = new RaStore(requests);
		try (InputStream config = RaServer.class.getResourceAsStream("/config.properties")) {
			clients.load(config);
		}
		byte[] key = new byte[32];
		new SecureRandom().nextBytes(key);
		tokenKey = Algorithm.HMAC256(key);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/oauth/token", this::token);
		json("/registry/sms-required", false, this::smsRequired);
		json("/request/sms-required", false, this::smsRequired);
		json("/registry/download-signed-request", true, this::downloadSignedRequest);
		json("/ssl-request/upload", true, this::uploadSSL);
		json("/cert/download", true, this::certDownload);
		json("/request/download-pkcs10", true, this::downloadPkcs10);
		json("/renovation/link", true, this::renovationLink);
		json("/renovation/status", true, this::renovationStatus);
		json("/renovation/validate", true, this::renovationValidate);
		json("/csr-request", true, this::csrRequest);
		sig = new SigService(store, this::getUrl);
		json("/sig/download", false, sig::download);
		server.createContext("/request/activate", sig::activate);
		server.createContext("/download/issued-pkcs7", sig::portal);
	}

	public static void main(String[] args) throws IOException {
		RaServer server = new RaServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8081);
		server.start();
		System.out.println("RA stand-in on " + server.getUrl() + " reading requests from " + server.store.getFolder());
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
		sig.stop();
	}

	public String getUrl() {
		return "http://localhost:" + server.getAddress().getPort();
	}

	/** Registers a JSON endpoint; with oauth a valid bearer token of /oauth/token is required (else 401). */
	void json(String path, boolean oauth, Handler handler) {
		server.createContext(path, ex -> {
			if (oauth && !validToken(ex.getRequestHeaders().getFirst("Authorization"))) {
				send(ex, 401, "{\"error\":\"invalid_token\"}");
				return;
			}
			try {
				JsonNode request = "GET".equals(ex.getRequestMethod()) ? query(ex) : mapper.readTree(ex.getRequestBody()).path("request");
				ObjectNode root = mapper.createObjectNode();
				root.set("response", handler.apply(request));
				send(ex, 200, mapper.writeValueAsString(root));
			} catch (Exception e) {
				send(ex, 500, String.valueOf(e));
			}
		});
	}

	private static ObjectNode query(HttpExchange ex) {
		ObjectNode params = mapper.createObjectNode();
		String query = ex.getRequestURI().getRawQuery();
		for (String param : query == null ? new String[0] : query.split("&")) {
			String[] kv = param.split("=", 2);
			params.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		return params;
	}

	private static void send(HttpExchange ex, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	static ObjectNode ok() {
		return mapper.createObjectNode().put("success", true);
	}

	static ObjectNode error(String error) {
		return mapper.createObjectNode().put("success", false).put("error", error);
	}

	/** OAuth client credentials grant: Basic auth of a client id/secret pair of config.properties. */
	private void token(HttpExchange ex) throws IOException {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		String[] idSecret = auth != null && auth.startsWith("Basic ")
				? new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2) : new String[0];
		String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		if (idSecret.length != 2 || !knownClient(idSecret[0], idSecret[1])) {
			send(ex, 401, "{\"error\":\"invalid_client\"}");
		} else if (!form.contains("grant_type=client_credentials")) {
			send(ex, 400, "{\"error\":\"unsupported_grant_type\"}");
		} else {
			Date now = new Date();
			String jwt = JWT.create().withSubject(idSecret[0]).withIssuedAt(now)
					.withExpiresAt(new Date(now.getTime() + 3_600_000L)).sign(tokenKey);
			send(ex, 200, mapper.createObjectNode().put("access_token", jwt).put("token_type", "Bearer")
					.put("expires_in", 3600).toString());
		}
	}

	private boolean knownClient(String id, String secret) {
		return clients.stringPropertyNames().stream().filter(k -> k.endsWith("server.client.id"))
				.anyMatch(k -> id.equals(clients.getProperty(k))
						&& secret.equals(clients.getProperty(k.replace("client.id", "client.secret"))));
	}

	private boolean validToken(String auth) {
		try {
			JWT.require(tokenKey).build().verify(auth.substring("Bearer ".length()));
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** SMS code asked when the request file holds one; "true" appears in the answer only then. */
	private ObjectNode smsRequired(JsonNode req) throws IOException {
		JsonNode request = store.request(req.path("localizator").asText());
		return request == null ? error("ERR_REGISTRY_NOT_FOUND")
				: mapper.createObjectNode().put("smsRequired", !request.path("smsCode").asText().isEmpty());
	}

	/** B1: the request's profile, base64 of {"request":{profile}}, once the pin (sms + e-mail code) matches. */
	private ObjectNode downloadSignedRequest(JsonNode req) throws IOException {
		String localizator = req.path("localizator").asText();
		JsonNode request = store.request(localizator);
		if (request == null || request.has("applicant")) {
			return error("ERR_REGISTRY_NOT_FOUND");
		}
		if (!req.path("pin").asText().equals(RaStore.pin(request))) {
			return error("ERR_WRONG_FILE_PASSWORD");
		}
		ObjectNode signed = mapper.createObjectNode();
		signed.set("request", request.path("profile"));
		return ok().put("profile", request.path("type").asText())
				.put("signed-request", Base64.getEncoder().encodeToString(mapper.writeValueAsBytes(signed)))
				.put("status", store.csr(localizator) == null ? "P" : "I");
	}

	/** B2: a CSR signed by its key, for the subject and policy of the locator's profile, is issued at once. */
	private ObjectNode uploadSSL(JsonNode req) throws Exception {
		String localizator = req.path("localizator").asText();
		JsonNode request = store.request(localizator);
		if (request == null) {
			return error("ERR_REGISTRY_NOT_FOUND");
		}
		CertProfile profile = RaStore.profile(request);
		PKCS10CertificationRequest csr = RaStore.readCsr(req.path("csr").asText());
		if (csr == null || !RaStore.signatureValid(csr)) {
			return error("ERR_PKCS10_INVALID_SIGNATURE");
		}
		if (!csr.getSubject().equals(profile.createSubject()) || !profile.getPolicyOid().equals(req.path("policy").asText())) {
			return error("ERR_CSR_NOT_MATCHING_REQUEST");
		}
		store.issue(csr, profile.createSubject(), profile.getSubjectAltNames().toArray(new GeneralName[0]),
				profile, localizator);
		store.saveCsr(localizator, req.path("csr").asText());
		return ok();
	}

	/** B3: certs-only PKCS#7 (leaf + CA) of the certificate issued for the public key hash. */
	private ObjectNode certDownload(JsonNode req) throws Exception {
		X509Certificate cert = store.issued(req.path("publicKeyHash").asText());
		if (cert == null) {
			return error("ERR_CERT_NOT_FOUND");
		}
		return ok().put("pkcs7", Base64.getEncoder().encodeToString(RaStore.pkcs7(cert)))
				.put("issueDate", cert.getNotBefore().toInstant().toString()).put("serialNumber", cert.getSerialNumber().toString());
	}

	/** B4: the CSR uploaded for the locator, PEM. */
	private ObjectNode downloadPkcs10(JsonNode req) throws IOException {
		String csr = store.csr(req.path("localizator").asText());
		return csr == null ? error("ERR_CSR_NOT_FOUND") : ok().put("pkcs10", csr);
	}

	/** The renewal page of the locator (served by nobody here: the program opens it in a browser). */
	private ObjectNode renovationLink(JsonNode req) throws IOException {
		String localizator = req.path("localizator").asText();
		return store.request(localizator) == null ? error("ERR_REGISTRY_NOT_FOUND")
				: ok().put("link", getUrl() + "/renovation?localizator=" + URLEncoder.encode(localizator, StandardCharsets.UTF_8));
	}

	/** The renewals of the locator: one confirmed renewal when the request file says "renewal": "confirmed". */
	private ObjectNode renovationStatus(JsonNode req) throws IOException {
		JsonNode request = store.request(req.path("localizator").asText());
		if (request == null) {
			return error("ERR_REGISTRY_NOT_FOUND");
		}
		ObjectNode response = ok();
		if ("confirmed".equals(request.path("renewal").asText())) {
			response.putArray("renovations").addObject().put("successfullConfirm", true);
		} else {
			response.putArray("renovations");
		}
		return response;
	}

	/** Whether the locator is to be renewed: "renewal": "due" in the request file. */
	private ObjectNode renovationValidate(JsonNode req) throws IOException {
		String localizator = req.path("localizator").asText();
		JsonNode request = store.request(localizator);
		String renewal = request == null ? null : request.path("renewal").asText();
		return request == null ? error("ERR_REGISTRY_NOT_FOUND: " + localizator)
				: "due".equals(renewal) ? ok()
				: error(("confirmed".equals(renewal) ? "ERR_RENOVATION_CONFIRMED: " : "ERR_NO_REQUESTS_ISSUED: ") + localizator);
	}

	/** B7 (older client): a CSR with no request behind it, issued for its own subject under the profile type's policy. */
	private ObjectNode csrRequest(JsonNode req) throws Exception {
		PKCS10CertificationRequest csr = RaStore.readCsr(req.path("csr").asText());
		if (csr == null || !RaStore.signatureValid(csr)) {
			return error("ERR_PKCS10_INVALID_SIGNATURE");
		}
		if (CertProfileFactory.getProfileClass(req.path("profile").asText()) == null) {
			return error("ERR_INVALID_PROFILE");
		}
		// the profile of the type (policy, validity, key usages), its attributes empty: the CSR holds the subject
		ObjectNode request = mapper.createObjectNode().put("type", req.path("profile").asText());
		ObjectNode fields = request.putObject("profile").set("contact", req.path("contact"));
		fields.putObject("certAttributes");
		fields.putObject("sealAttributes");
		fields.putObject("evAttributes");
		CertProfile profile = RaStore.profile(request);
		GeneralNames sans = RaStore.requestedSans(csr);
		X509Certificate cert = store.issue(csr, csr.getSubject(), sans == null ? null : sans.getNames(), profile, null);
		return ok().put("keyHash", RaStore.keyHash(cert.getPublicKey()));
	}
}
