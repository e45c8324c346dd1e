/*
 * Stand-in for the central remote-key server ("centralizados") that 002's CentralClient* call for 004's
 * ManagerType.SERVER manager (CentralServerControllerImpl, setting central.server.url). Users are read from
 * <folder>/users.properties (<user>=<password>, optional <user>.mail and <user>.phone); each user's keys and
 * certificates are kept in <folder>/<user>.p12 (store password = the user's password, each key under its
 * alias protected by its PIN). request-session gives a token that expires after the given seconds
 * (TOKEN_ERROR afterwards). Ops the manager reaches: login, get-certificates, generate-request (RSA key
 * pair under the alias, CSR signed with signAlg), import-certificate, remove-certificate, sign-data,
 * get-counter-info, get-personal-information, create-verification-code (the code is logged, where the user
 * would receive it), change-pin, and the binary cache calls v2/get-full-cert-info and v2/update-full-cert-info.
 * Run: java stubs.central.CentralServer <folder> [port, default 8100] [session seconds, default 600]
 */
package stubs.central;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

public class CentralServer {

	private static final Logger log = LogManager.getLogger(CentralServer.class);
	private static final ObjectMapper mapper = new ObjectMapper();
	private static final Base64.Encoder B64 = Base64.getEncoder();

	private final File dir;
	private final long sessionMillis;
	private final HttpServer server;
	/** session token -> user and expiry */
	private final Map<String, Object[]> sessions = new TreeMap<>();
	/** user/alias -> failed PIN tries since the last right one */
	private final Map<String, Integer> pinCounters = new TreeMap<>();
	private final Map<String, String> puks = new TreeMap<>();
	/** user -> verification code last sent */
	private final Map<String, String> codes = new TreeMap<>();

	public CentralServer(File dir, int port, int sessionSeconds) throws IOException {
		this.dir = dir;
		this.sessionMillis = sessionSeconds * 1000L;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/centralizados/api/", this::api);
		server.createContext("/centralizados/v2/", this::cache);
	}

	public static void main(String[] args) throws IOException {
		CentralServer server = new CentralServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8100,
				args.length > 2 ? Integer.parseInt(args[2]) : 600);
		server.start();
		System.out.println("central remote-key server on " + server.getUrl() + " keeping users in " + args[0]);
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

	/** the verification code last sent to the user, as the user reads it */
	public synchronized String getSentCode(String user) {
		return codes.get(user);
	}

	private static String op(HttpExchange ex, String prefix) {
		return ex.getRequestURI().getPath().substring(prefix.length()).replace("/", "");
	}

	private void api(HttpExchange ex) throws IOException {
		byte[] body;
		int status = 200;
		try {
			JsonNode req = mapper.readTree(ex.getRequestBody());
			ObjectNode resp = call(op(ex, "/centralizados/api/"), req.path("userId").asText(null), req.path("pass").asText(null), req);
			status = resp == null ? 404 : 200;
			body = resp == null ? new byte[0] : mapper.writeValueAsBytes(resp);
		} catch (Exception e) {
			log.error("central stand-in", e);
			status = 500;
			body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
		}
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static ObjectNode error(String errorId) {
		return mapper.createObjectNode().put("success", false).put("errorId", errorId);
	}

	private synchronized ObjectNode call(String op, String user, String pass, JsonNode req) throws Exception {
		ObjectNode ok = mapper.createObjectNode().put("success", true);
		Properties users = users();
		if (op.equals("request-session")) {
			if (user == null || !users.getProperty(user, "").equals(pass) || pass.isEmpty()) {
				return error("LOGIN_ERROR");
			}
			String token = UUID.randomUUID().toString();
			sessions.put(token, new Object[] { user, System.currentTimeMillis() + sessionMillis });
			log.info("session opened for " + user);
			return ok.put("result", token);
		}
		if (!validSession(user, pass)) {
			return error("TOKEN_ERROR");
		}
		String password = users.getProperty(user);
		KeyStore ks = keyStore(user, password);
		String alias = req.path("alias").asText(null);
		String id = user + "/" + alias;
		switch (op) {
		case "login":
			return ok.put("result", true);
		case "get-certificates": {
			boolean pem = "PEM".equals(req.path("certFormat").asText());
			var result = ok.putArray("result");
			for (String a : Collections.list(ks.aliases())) {
				byte[] der = ks.getCertificate(a).getEncoded();
				result.add(B64.encodeToString(pem ? pem(der) : der));
			}
			return ok;
		}
		case "get-personal-information":
			return ok.put("mail", users.getProperty(user + ".mail")).put("phoneNumber", users.getProperty(user + ".phone"));
		case "create-verification-code": {
			String code = String.format("%06d", new SecureRandom().nextInt(1_000_000));
			codes.put(user, code);
			String to = req.path("mail").asText(req.path("phoneNumber").asText(null));
			log.info("verification code for " + user + " sent to " + to + ": " + code);
			return ok.put("way", req.hasNonNull("mail") ? "MAIL" : "SMS");
		}
		case "get-counter-info":
			if (alias == null || !ks.isKeyEntry(alias)) {
				return error("PFX_NOT_EXISTS_ERROR");
			}
			return ok.put("pinCounter", pinCounters.getOrDefault(id, 0)).put("pukCounter", 0);
		case "generate-request":
			if (alias == null || ks.containsAlias(alias)) {
				return error("ALIAS_EXISTS_ERROR");
			}
			return ok.put("result", B64.encodeToString(generateRequest(ks, password, user, alias, req)));
		default:
		}
		if (alias == null || !ks.isKeyEntry(alias)) {
			return op.matches("import-certificate|remove-certificate|sign-data|change-pin") ? error("PFX_NOT_EXISTS_ERROR") : null;
		}
		if (op.equals("remove-certificate")) {
			ks.deleteEntry(alias);
			save(ks, user, password);
			log.info("removed " + alias + " of " + user);
			return ok;
		}
		if (op.equals("change-pin")) {
			String code = codes.remove(user);
			if (code == null || !code.equals(req.path("code").asText())) {
				return error("CODE_ERROR");
			}
		}
		String pin = req.path(op.equals("change-pin") ? "old" : "pin").asText("");
		Key key;
		try {
			key = ks.getKey(alias, pin.toCharArray());
		} catch (UnrecoverableKeyException e) {
			pinCounters.merge(id, 1, Integer::sum);
			return error("PIN_ERROR");
		}
		pinCounters.remove(id);
		Certificate[] chain = ks.getCertificateChain(alias);
		switch (op) {
		case "sign-data": {
			Signature signature = Signature.getInstance(req.path("signAlgorithm").asText());
			signature.initSign((PrivateKey) key);
			signature.update(Base64.getDecoder().decode(req.path("data").asText()));
			return ok.put("result", B64.encodeToString(signature.sign()));
		}
		case "import-certificate": {
			List<Certificate> certs = new ArrayList<>();
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			for (JsonNode c : req.path("certs")) {
				Certificate cert = cf.generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(c.asText())));
				// the certificate of the key first, then the rest of the chain
				certs.add(cert.getPublicKey().equals(chain[0].getPublicKey()) ? 0 : certs.size(), cert);
			}
			if (certs.isEmpty() || !certs.get(0).getPublicKey().equals(chain[0].getPublicKey())) {
				return error("CERT_KEY_MISMATCH_ERROR");
			}
			ks.setKeyEntry(alias, key, pin.toCharArray(), certs.toArray(new Certificate[0]));
			puks.put(id, req.path("puk").asText());
			save(ks, user, password);
			log.info("imported certificate " + ((X509Certificate) certs.get(0)).getSubjectX500Principal() + " at " + alias + " of " + user);
			return ok;
		}
		case "change-pin":
			ks.setKeyEntry(alias, key, req.path("newPin").asText().toCharArray(), chain);
			puks.put(id, req.path("puk").asText());
			save(ks, user, password);
			log.info("PIN of " + alias + " of " + user + " changed");
			return ok.put("result", true);
		default:
			return null;
		}
	}

	private boolean validSession(String user, String token) {
		Object[] session = token == null ? null : sessions.get(token);
		if (session != null && (long) session[1] < System.currentTimeMillis()) {
			sessions.remove(token);
			log.info("session of " + session[0] + " expired");
			return false;
		}
		return session != null && session[0].equals(user);
	}

	/** a key pair under the alias (kept with a self-signed certificate of the request's subject, serial and dates) and its CSR */
	private byte[] generateRequest(KeyStore ks, String password, String user, String alias, JsonNode req) throws Exception {
		Base64.Decoder b64 = Base64.getDecoder();
		X500Name subject = X500Name.getInstance(b64.decode(req.path("x500Name").asText()));
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(req.path("keySize").asInt(2048));
		KeyPair kp = kpg.generateKeyPair();
		String signAlg = req.path("signAlg").asText("SHA256withRSA");
		PKCS10CertificationRequestBuilder csr = new JcaPKCS10CertificationRequestBuilder(subject, kp.getPublic());
		for (var attribute : ASN1Set.getInstance(b64.decode(req.path("attributes").asText()))) {
			Attribute a = Attribute.getInstance(attribute);
			csr.addAttribute(a.getAttrType(), a.getAttributeValues());
		}
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		X509Certificate self = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(subject,
				new BigInteger(b64.decode(req.path("serial").asText())), day.parse(req.path("notBefore").asText()),
				day.parse(req.path("notAfter").asText()), subject, kp.getPublic())
				.build(new JcaContentSignerBuilder(signAlg).build(kp.getPrivate())));
		ks.setKeyEntry(alias, kp.getPrivate(), req.path("pin").asText("").toCharArray(), new Certificate[] { self });
		puks.put(user + "/" + alias, req.path("puk").asText());
		save(ks, user, password);
		log.info("key pair generated at " + alias + " of " + user + " for " + subject);
		return csr.build(new JcaContentSignerBuilder(signAlg).build(kp.getPrivate())).getEncoded();
	}

	private Properties users() throws IOException {
		Properties users = new Properties();
		try (FileReader reader = new FileReader(new File(dir, "users.properties"), StandardCharsets.UTF_8)) {
			users.load(reader);
		}
		return users;
	}

	private KeyStore keyStore(String user, String password) throws IOException, GeneralSecurityException {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		File file = new File(dir, user + ".p12");
		try (InputStream in = file.exists() ? new FileInputStream(file) : null) {
			ks.load(in, password.toCharArray());
		}
		return ks;
	}

	private void save(KeyStore ks, String user, String password) throws IOException, GeneralSecurityException {
		try (OutputStream out = new FileOutputStream(new File(dir, user + ".p12"))) {
			ks.store(out, password.toCharArray());
		}
	}

	private static byte[] pem(byte[] der) {
		return ("-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(der)
				+ "\n-----END CERTIFICATE-----\n").getBytes(StandardCharsets.US_ASCII);
	}

	/**
	 * Binary cache calls (headers userId and pass = session token): get-full-cert-info lists the aliases asked
	 * (none = all), update-full-cert-info those whose chain changed from the hash the client holds (a removed
	 * alias with no certificates); each as alias, hash, count and the PEM certificates. A bad session is told
	 * in the errorId header.
	 */
	private void cache(HttpExchange ex) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			synchronized (this) {
				String user = ex.getRequestHeaders().getFirst("userId");
				if (!validSession(user, ex.getRequestHeaders().getFirst("pass"))) {
					ex.getResponseHeaders().add("errorId", "TOKEN_ERROR");
				} else {
					KeyStore ks = keyStore(user, users().getProperty(user));
					DataInputStream in = new DataInputStream(ex.getRequestBody());
					boolean update = op(ex, "/centralizados/v2/").equals("update-full-cert-info");
					Map<String, String> asked = new LinkedHashMap<>();
					for (int i = in.readInt(); i > 0; i--) {
						asked.put(in.readUTF(), update ? in.readUTF() : null);
					}
					Map<String, Certificate[]> reply = new LinkedHashMap<>();
					for (String a : Collections.list(ks.aliases())) {
						Certificate[] chain = ks.getCertificateChain(a) != null ? ks.getCertificateChain(a) : new Certificate[] { ks.getCertificate(a) };
						if (update ? !hash(chain).equals(asked.get(a)) : asked.isEmpty() || asked.containsKey(a)) {
							reply.put(a, chain);
						}
					}
					for (String a : update ? asked.keySet() : List.<String>of()) {
						if (!ks.containsAlias(a)) {
							reply.put(a, new Certificate[0]);
						}
					}
					DataOutputStream out = new DataOutputStream(bytes);
					out.writeInt(reply.size());
					for (Map.Entry<String, Certificate[]> entry : reply.entrySet()) {
						out.writeUTF(entry.getKey());
						out.writeUTF(entry.getValue().length == 0 ? "" : hash(entry.getValue()));
						out.writeInt(entry.getValue().length);
						for (Certificate c : entry.getValue()) {
							byte[] pem = pem(c.getEncoded());
							out.writeInt(pem.length);
							out.write(pem);
						}
					}
				}
			}
			ex.sendResponseHeaders(200, bytes.size() == 0 ? -1 : bytes.size());
		} catch (Exception e) {
			log.error("central stand-in cache", e);
			bytes.reset();
			ex.sendResponseHeaders(500, -1);
		}
		try (OutputStream out = ex.getResponseBody()) {
			bytes.writeTo(out);
		}
	}

	private static String hash(Certificate[] chain) throws GeneralSecurityException {
		MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
		for (Certificate c : chain) {
			sha1.update(c.getEncoded());
		}
		return HexFormat.of().formatHex(sha1.digest());
	}
}
