/*
 * Stand-in for the credential server of 025's client (com.renmetia.ws.credential, setting credential.server.url):
 * /credential/register keeps the serial of the DER certificate posted; /credential/check-authorization/ (access
 * data in the query, Base64) answers OK for a registered serial whose 2FA code was checked, KO with
 * NEED_SMS_DOBLE_FACTOR_AUTH for one not checked yet and CREDENTIAL_WITH_SERIAL_CERT_NOT_FOUND for one not
 * registered; /credential/dobleauth/ makes a 6-digit code and logs it (where the user would receive it);
 * /credential/checkcode/ checks it (valid 5 minutes); /credential/otp/use takes that code once as an OTP.
 * Run: java stubs.credential.CredentialServer [port, default 8101]
 */
package stubs.credential;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Keeps all state in three in-memory collections guarded by the instance lock, so it is lost when
 * the process stops and requests are answered one at a time. handle picks the operation by
 * stripping the "/credential/" prefix and one trailing slash. It answers 404 with an empty body
 * for an unknown operation, and a SERVER_ERROR JSON for any exception, such as a posted body that
 * is neither a certificate nor JSON. getSentCode lets a caller read the code that dobleauth only
 * logs.
 */
public class CredentialServer {

	private static final Logger log = LogManager.getLogger(CredentialServer.class);
	private static final ObjectMapper mapper = new ObjectMapper();
	private static final long CODE_MILLIS = 5 * 60_000L;

	private final HttpServer server;
	private final Set<String> registered = new TreeSet<>();
	private final Set<String> checked = new TreeSet<>();
	/** serial -> code sent and when */
	private final Map<String, Object[]> codes = new TreeMap<>();

	public CredentialServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/credential/", this::handle);
	}

	public static void main(String[] args) throws IOException {
		CredentialServer server = new CredentialServer(args.length > 0 ? Integer.parseInt(args[0]) : 8101);
		server.start();
		System.out.println("credential server on " + server.getUrl());
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** the 2FA code last sent for the serial, as the user reads it */
	public synchronized String getSentCode(String serial) {
		Object[] sent = codes.get(serial);
		return sent == null ? null : (String) sent[0];
	}

	private static ObjectNode response(boolean ok, String cause) {
		return mapper.createObjectNode().put("type", ok ? "MESSAGE" : "ERROR").put("value", ok ? "OK" : "KO")
				.put("cause", cause).put("serverError", "NO_ERROR");
	}

	private void handle(HttpExchange ex) throws IOException {
		String op = ex.getRequestURI().getPath().substring("/credential/".length()).replaceAll("/$", "");
		byte[] request = ex.getRequestBody().readAllBytes();
		Object reply;
		try {
			synchronized (this) {
				reply = call(op, request, ex.getRequestURI().getRawQuery());
			}
		} catch (Exception e) {
			log.error("credential stand-in", e);
			reply = mapper.createObjectNode().put("type", "SERVER_ERROR").put("value", "KO").put("cause", "UNKNOW_ERROR")
					.put("serverError", "INTERNAL_SERVER_ERROR");
		}
		byte[] body = reply == null ? new byte[0] : mapper.writeValueAsBytes(reply);
		ex.sendResponseHeaders(reply == null ? 404 : 200, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private Object call(String op, byte[] request, String query) throws Exception {
		if (op.equals("register")) {
			X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
					.generateCertificate(new java.io.ByteArrayInputStream(request));
			registered.add(cert.getSerialNumber().toString());
			log.info("credential registered for " + cert.getSubjectX500Principal() + ", serial " + cert.getSerialNumber());
			ObjectNode resp = mapper.createObjectNode().put("isSucceded", true).put("isFailed", false);
			resp.set("result", response(true, "NO_ERROR"));
			return resp;
		}
		JsonNode req = mapper.readTree(request);
		String serial = req.path("serial").asText();
		ObjectNode resp;
		switch (op) {
		case "check-authorization":
			StringBuilder access = new StringBuilder();
			for (String param : query == null ? new String[0] : query.split("&")) {
				String[] kv = param.split("=", 2);
				access.append(' ').append(kv[0]).append('=').append(new String(Base64.getDecoder()
						.decode(URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8)), StandardCharsets.UTF_8));
			}
			log.info("authorization asked for serial " + serial + ":" + access);
			resp = !registered.contains(serial) ? response(false, "CREDENTIAL_WITH_SERIAL_CERT_NOT_FOUND")
					: checked.contains(serial) ? response(true, "NO_ERROR") : response(false, "NEED_SMS_DOBLE_FACTOR_AUTH");
			break;
		case "dobleauth":
			if (!registered.contains(serial)) {
				resp = response(false, "CREDENTIAL_WITH_SERIAL_CERT_NOT_FOUND");
				break;
			}
			String code = String.format("%06d", new SecureRandom().nextInt(1_000_000));
			codes.put(serial, new Object[] { code, System.currentTimeMillis() });
			log.info("2FA code for serial " + serial + ": " + code);
			resp = response(true, "NO_ERROR");
			break;
		case "checkcode":
			Object[] sent = codes.get(serial);
			if (sent == null || (long) sent[1] + CODE_MILLIS < System.currentTimeMillis()) {
				resp = response(false, "OUT_OF_CHECKING_TIME");
			} else if (!sent[0].equals(String.format("%06d", req.path("code").asInt(-1)))) {
				resp = response(false, "UNKNOW_ERROR");
			} else {
				codes.remove(serial);
				checked.add(serial);
				resp = response(true, "NO_ERROR");
			}
			break;
		case "otp/use":
			Object[] otp = codes.get(serial);
			boolean used = otp != null && (long) otp[1] + CODE_MILLIS >= System.currentTimeMillis()
					&& otp[0].equals(req.path("otp").asText());
			if (used) {
				codes.remove(serial);
			}
			return mapper.createObjectNode().put("success", used).put("error", used ? null : "ERR_OTP_NOT_VALID");
		default:
			return null;
		}
		return mapper.createObjectNode().set("response", resp);
	}
}
