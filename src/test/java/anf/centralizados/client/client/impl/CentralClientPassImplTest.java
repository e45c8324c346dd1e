/*
 * Tests the central client against an in-process HTTP server on a free loopback port that has two
 * endpoints. request-session checks the password and hands out numbered tokens. get-pfx accepts
 * only a token in the current session set and the alias "firma", and answers with the Base64 of
 * userId/alias/pin. JUnit makes a new instance for each test, so each test gets its own server,
 * client, sessions set and sessionRequests list. A test counts logins through the list and expires
 * tokens by clearing the set.
 */
package anf.centralizados.client.client.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import anf.centralizados.client.client.CentralClient;
import anf.centralizados.client.client.CentralClientFactory;
import anf.centralizados.core.json.response.ResponseGetPfx;
import com.fasterxml.jackson.databind.JsonNode;
import com.renmetia.oauth.json.JSONFactory;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The central remote-key client: bare JSON bodies with the credentials inside, bare replies with
 * success/errorId, TOKEN_ERROR answered by a new session and one retry.
 */
class CentralClientPassImplTest {

	private HttpServer server;
	private CentralClient client;
	private final Set<String> sessions = new HashSet<>();
	private final List<String> sessionRequests = new ArrayList<>();

	@BeforeEach
	void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/centralizados/api/request-session/", ex -> {
			JsonNode req = read(ex);
			// Every login attempt is recorded before the password check, so refused logins are
			// counted too.
			sessionRequests.add(req.get("userId").asText() + ":" + req.get("pass").asText());
			if (!"s3cret".equals(req.get("pass").asText())) {
				reply(ex, "{\"success\":false,\"errorId\":\"LOGIN_ERROR\"}");
				return;
			}
			// Tokens are numbered by the count of logins so far (tok-1, then tok-2), so a renewed
			// session never reuses the token that was just expired.
			String token = "tok-" + (sessionRequests.size());
			sessions.add(token);
			reply(ex, "{\"success\":true,\"result\":\"" + token + "\"}");
		});
		server.createContext("/centralizados/api/get-pfx/", ex -> {
			JsonNode req = read(ex);
			// The client sends its session token in the "pass" field; a token never issued, or
			// dropped by sessions.clear(), gets TOKEN_ERROR.
			if (!sessions.contains(req.get("pass").asText())) {
				reply(ex, "{\"success\":false,\"errorId\":\"TOKEN_ERROR\"}");
			} else if (!"firma".equals(req.get("alias").asText())) {
				reply(ex, "{\"success\":false,\"errorId\":\"PFX_NOT_EXISTS_ERROR\"}");
			} else {
				// the "pfx" is made from what was asked, in the encoding asked for
				String pfx = req.get("userId").asText() + "/" + req.get("alias").asText() + "/" + req.get("pin").asText();
				// Encoding the echoed request lets the test check the client's decoding: userId
				// "user1", alias "firma" and pin "1234" come back as the bytes of
				// "user1/firma/1234".
				reply(ex, "{\"success\":true,\"result\":\""
						+ Base64.getEncoder().encodeToString(pfx.getBytes(StandardCharsets.UTF_8)) + "\"}");
			}
		});
		server.start();
		client = CentralClientFactory.createClient("user1", "s3cret", "http://127.0.0.1:" + server.getAddress().getPort());
	}

	@AfterEach
	void stop() {
		server.stop(0);
	}

	private static JsonNode read(HttpExchange ex) throws IOException {
		return JSONFactory.getMapper().readTree(ex.getRequestBody());
	}

	private static void reply(HttpExchange ex, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		// The length sent is the byte count, not the character count, and close() ends the
		// exchange so the client's read returns.
		ex.sendResponseHeaders(200, b.length);
		ex.getResponseBody().write(b);
		ex.close();
	}

	@Test
	void getPfxOpensASessionAndDecodesTheResult() {
		ResponseGetPfx resp = client.getPfx("1234", "firma");
		assertTrue(resp.isSuccess());
		assertArrayEquals("user1/firma/1234".getBytes(StandardCharsets.UTF_8), resp.getResult());
		// A single call needs exactly one login, made with the factory's credentials.
		assertEquals(List.of("user1:s3cret"), sessionRequests);
	}

	@Test
	void expiredSessionIsRenewedOnceAndTheCallRetried() {
		client.getPfx("1234", "firma");
		// Forgetting every token makes the client's held token fail with TOKEN_ERROR, so the next
		// call must log in again and retry, which gives two entries in sessionRequests.
		sessions.clear();
		ResponseGetPfx resp = client.getPfx("1234", "firma");
		assertTrue(resp.isSuccess());
		assertEquals(2, sessionRequests.size());
	}

	@Test
	void serverRefusalReachesTheCaller() {
		// "otro" passes the token check but not the alias check, so the server's errorId and an
		// empty result must reach the caller unchanged.
		ResponseGetPfx resp = client.getPfx("1234", "otro");
		assertFalse(resp.isSuccess());
		assertEquals("PFX_NOT_EXISTS_ERROR", resp.getErrorId());
		assertNull(resp.getResult());
	}
}
