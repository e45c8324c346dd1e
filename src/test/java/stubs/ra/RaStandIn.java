package stubs.ra;

import anf.jfxclient.api.Configurator;
import anf.jfxclient.util.CompilationDataUtil;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Test helper: one RA stand-in per test JVM on a free port, reading its requests from a temporary folder, with the
 * program's own settings (the config.properties that CompilationDataUtil holds, and the client config Configurator
 * caches) pointed at it, so that the program's classes reach it as they reach localhost:8081 in a run.
 */
public final class RaStandIn {

	private static final ObjectMapper mapper = new ObjectMapper();
	private static final AtomicInteger counter = new AtomicInteger();
	private static RaServer server;
	private static File requests;

	private RaStandIn() {
	}

	public static synchronized RaServer server() throws Exception {
		if (server == null) {
			requests = Files.createTempDirectory("ra-requests").toFile();
			server = new RaServer(requests, 0);
			server.start();
			CompilationDataUtil.init();
			Properties settings = (Properties) staticField(CompilationDataUtil.class, "prop").get(null);
			settings.setProperty("test.server.url", server.getUrl());
			settings.setProperty("test.oauth.server.url", server.getUrl() + "/oauth/token");
			settings.setProperty("test.sig.server.url", server.getUrl() + "/sig/download");
			settings.setProperty("test.sig.oauth.server.url", server.getUrl() + "/oauth/token");
			settings.setProperty("test.portal.url", server.getUrl() + "/download/issued-pkcs7");
			staticField(Configurator.class, "clientConfig").set(null, null);
			staticField(Configurator.class, "registryController").set(null, null);
			System.setProperty("client.offset.time", "0");
		}
		return server;
	}

	/**
	 * Writes a request file copied from an example of stubs/ra/requests/ under a new locator, with the given fields
	 * replaced (name, value pairs); returns the locator.
	 */
	public static String request(String example, String... fields) throws Exception {
		server();
		ObjectNode request = (ObjectNode) mapper.readTree(new File("stubs/ra/requests", example));
		String localizator = request.path("localizator").asText() + "-T" + counter.incrementAndGet();
		request.put("localizator", localizator);
		for (int i = 0; i < fields.length; i += 2) {
			request.put(fields[i], fields[i + 1]);
		}
		mapper.writeValue(new File(requests, localizator + ".json"), request);
		return localizator;
	}

	private static Field staticField(Class<?> owner, String name) throws NoSuchFieldException {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}
}
