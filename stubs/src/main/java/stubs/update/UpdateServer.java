/*
 * Stand-in for the update server of the autoupdate client (007_autoupdate, update.cfg service.url).
 * Serves the releases kept in a folder: <releases>/<appId>/<version>/ holds the files of that release,
 * <releases>/<appId>/<version>.properties (optional) its name, changes and restartFilters/startCommands/
 * stopCommands (comma separated). Endpoints: /api/client/last-version, /api/client/latest-versions
 * (files changed between the installed and the latest release, computed from the folders) and
 * /api/client/download-file (the bytes). Run: java stubs.update.UpdateServer <releases> [port, default 8000]
 */
package stubs.update;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.stream.Stream;

public class UpdateServer {

	private static final ObjectMapper mapper = new ObjectMapper();
	private final File releases;
	private final HttpServer server;

	public UpdateServer(File releases, int port) throws IOException {
		this.releases = releases.getCanonicalFile();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/api/client/last-version", ex -> handle(ex, this::lastVersion));
		server.createContext("/api/client/latest-versions", ex -> handle(ex, this::latestVersions));
		server.createContext("/api/client/download-file", ex -> handle(ex, this::downloadFile));
	}

	public static void main(String[] args) throws IOException {
		UpdateServer server = new UpdateServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8000);
		server.start();
		System.out.println("update server on " + server.getUrl() + " serving " + server.releases);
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

	private interface Handler {
		byte[] apply(HttpExchange ex) throws Exception;
	}

	private void handle(HttpExchange ex, Handler handler) throws IOException {
		byte[] body;
		int status = 200;
		try {
			body = handler.apply(ex);
		} catch (Exception e) {
			status = e instanceof IllegalArgumentException ? 404 : 500;
			body = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
		}
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/** A1: bare AppVersion of the latest release; {} when the app is unknown. */
	private byte[] lastVersion(HttpExchange ex) throws IOException {
		String query = ex.getRequestURI().getQuery();
		String appId = null;
		for (String param : query == null ? new String[0] : query.split("&")) {
			if (param.startsWith("appid=")) {
				appId = param.substring(6);
			}
		}
		List<String> versions = versions(appId);
		JsonNode app = versions.isEmpty() ? mapper.createObjectNode() : appVersion(appId, versions.get(versions.size() - 1));
		return mapper.writeValueAsBytes(app);
	}

	/** A2: every file that differs between the installed release and the latest one. */
	private byte[] latestVersions(HttpExchange ex) throws Exception {
		JsonNode request = mapper.readTree(ex.getRequestBody()).path("request");
		String appId = request.path("appId").asText(null);
		String installed = request.path("version").asText(null);
		List<String> versions = versions(appId);
		ObjectNode response = mapper.createObjectNode();
		if (versions.isEmpty() || installed == null) {
			response.put("success", false).put("error", "ERR_APP_NOT_FOUND");
			return wrap(response);
		}
		String latest = versions.get(versions.size() - 1);
		ArrayNode list = response.put("success", true).putArray("versions");
		if (compare(latest, installed) > 0) {
			ObjectNode app = appVersion(appId, latest);
			Map<String, File> old = files(new File(appDir(appId), installed));
			Map<String, File> now = files(new File(appDir(appId), latest));
			for (Map.Entry<String, File> entry : now.entrySet()) {
				File before = old.get(entry.getKey());
				String hash = hash(entry.getValue());
				String action = before == null ? "ADD" : hash.equals(hash(before)) ? null : "UPDATE";
				if (action != null) {
					list.addObject().<ObjectNode>set("app", app).put("path", entry.getKey()).put("hash", hash)
							.put("size", entry.getValue().length()).put("action", action);
				}
			}
			for (Map.Entry<String, File> entry : old.entrySet()) {
				if (!now.containsKey(entry.getKey())) {
					list.addObject().<ObjectNode>set("app", app).put("path", entry.getKey())
							.put("hash", hash(entry.getValue())).put("size", 0).put("action", "DELETE");
				}
			}
		}
		return wrap(response);
	}

	/** A3: the bytes of one file of a release, checked against its hash. */
	private byte[] downloadFile(HttpExchange ex) throws Exception {
		JsonNode request = mapper.readTree(ex.getRequestBody()).path("request");
		File release = new File(appDir(request.path("appId").asText()), request.path("version").asText()).getCanonicalFile();
		File file = new File(release, request.path("path").asText()).getCanonicalFile();
		if (!file.toPath().startsWith(release.toPath()) || !file.isFile() || !hash(file).equals(request.path("hash").asText())) {
			throw new IllegalArgumentException("ERR_FILE_NOT_FOUND");
		}
		return Files.readAllBytes(file.toPath());
	}

	private byte[] wrap(JsonNode response) throws IOException {
		ObjectNode root = mapper.createObjectNode();
		root.set("response", response);
		return mapper.writeValueAsBytes(root);
	}

	private File appDir(String appId) {
		return new File(releases, appId);
	}

	private List<String> versions(String appId) {
		File[] dirs = appId == null || appId.contains("/") || appId.contains("..") ? null : appDir(appId).listFiles(File::isDirectory);
		return dirs == null ? List.of()
				: Arrays.stream(dirs).map(File::getName).filter(v -> v.matches("\\d+(\\.\\d+)*"))
						.sorted(UpdateServer::compare).toList();
	}

	private ObjectNode appVersion(String appId, String version) throws IOException {
		Properties props = new Properties();
		File meta = new File(appDir(appId), version + ".properties");
		if (meta.exists()) {
			try (FileReader reader = new FileReader(meta, StandardCharsets.UTF_8)) {
				props.load(reader);
			}
		}
		ObjectNode config = mapper.createObjectNode();
		ObjectNode inner = config.putObject("config");
		for (String key : new String[] { "restartFilters", "startCommands", "stopCommands" }) {
			ArrayNode values = inner.putArray(key);
			Arrays.stream(props.getProperty(key, "").split(",")).map(String::trim).filter(s -> !s.isEmpty()).forEach(values::add);
		}
		return mapper.createObjectNode().put("appId", appId).put("name", props.getProperty("name", appId))
				.put("version", version).put("changes", props.getProperty("changes", ""))
				.put("config", mapper.writeValueAsString(config));
	}

	private static Map<String, File> files(File dir) throws IOException {
		Map<String, File> files = new TreeMap<>();
		if (dir.isDirectory()) {
			Path base = dir.toPath();
			try (Stream<Path> walk = Files.walk(base)) {
				walk.filter(Files::isRegularFile)
						.forEach(p -> files.put(base.relativize(p).toString().replace(File.separatorChar, '/'), p.toFile()));
			}
		}
		return files;
	}

	private static String hash(File file) throws IOException {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath())));
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}

	private static int compare(String v1, String v2) {
		int[] a = Arrays.stream(v1.split("\\.")).mapToInt(Integer::parseInt).toArray();
		int[] b = Arrays.stream(v2.split("\\.")).mapToInt(Integer::parseInt).toArray();
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int c = Integer.compare(i < a.length ? a[i] : 0, i < b.length ? b[i] : 0);
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}
}
