/*
 * Runs AbstractClient against an in-process HTTP server that is started on a free loopback port
 * before each test and stopped after it. The server has three endpoints: a client-credentials
 * token endpoint that issues numbered JWTs, an echo endpoint that reflects the request, and a
 * secured endpoint that can answer 401 on demand. The tests check that bodies go out wrapped under
 * "request" and come back unwrapped from "response", that one 401 leads to a new token and one
 * retry, and that a second 401 becomes an exception.
 */
package com.renmetia.oauth.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.fasterxml.jackson.databind.JsonNode;
import com.renmetia.oauth.client.exception.OauthClientException;
import com.renmetia.oauth.client.params.impl.OauthParamsImpl;
import com.renmetia.oauth.json.BasicResponse;
import com.renmetia.oauth.json.CredentialRequest;
import com.renmetia.oauth.json.JSONFactory;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AbstractClientTest {

	private HttpServer server;
	private String base;
	/**
	 * Every issued token is kept in issue order, and only the last one is accepted by the secured
	 * endpoint.
	 */
	private final List<String> issued = new ArrayList<>();
	/**
	 * Every Authorization header the secured endpoint receives is kept in arrival order, so tests
	 * can count the calls and see which token each call carried.
	 */
	private final List<String> bearers = new ArrayList<>();
	/**
	 * By default the very first secured call is refused even with a valid token, which forces
	 * exactly one refresh.
	 */
	private boolean rejectFirst = true;
	/**
	 * When set, every secured call is refused, whatever token it carries.
	 */
	private boolean rejectAll;

	/** The project's base client as its subclasses use it. */
	static class JsonClient extends AbstractClient {
		JsonClient(String url) {
			super(url, 5000);
		}

		JsonClient(String url, OauthParamsImpl params) {
			super(url, 5000, params);
		}

		<Q, R> R post(String uri, Q request, Class<R> type) throws IOException {
			// Unwraps the typed result that handleJsonRequest returns, so the tests get the mapped
			// response object itself.
			return handleJsonRequest(uri, request, type).get();
		}
	}

	@BeforeAll
	static void noTokenWait() {
		// The property is set on the JVM before any client is built and stays set after this
		// class.
		System.setProperty("client.offset.time", "0");
	}

	@BeforeEach
	void start() throws IOException {
		// Port 0 lets the system pick a free port, and the base URL below is built from the port
		// actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/token", this::token);
		server.createContext("/api/echo", this::echo);
		server.createContext("/api/secure", this::secure);
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterEach
	void stop() {
		server.stop(0);
	}

	/** Standard OAuth token endpoint: Basic id:secret, form body, JWT with iat/exp. */
	private void token(HttpExchange ex) throws IOException {
		String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String basic = "Basic " + Base64.getEncoder().encodeToString("app:s3cret".getBytes());
		// The endpoint answers 400 unless the Basic credentials are app:s3cret and the form starts
		// with the client-credentials grant.
		if (!basic.equals(ex.getRequestHeaders().getFirst("Authorization"))
				|| !form.startsWith("grant_type=client_credentials")) {
			reply(ex, 400, "{}");
			return;
		}
		long now = System.currentTimeMillis();
		// The n claim numbers the tokens, because issued-at is kept in whole seconds and two
		// tokens issued within the same second would otherwise be the same string, so the
		// latest-token check could not tell them apart.
		String jwt = JWT.create().withIssuedAt(new Date(now)).withExpiresAt(new Date(now + 3600_000))
				.withClaim("n", issued.size() + 1).sign(Algorithm.HMAC256("test"));
		issued.add(jwt);
		reply(ex, 200, "{\"access_token\":\"" + jwt + "\",\"token_type\":\"Bearer\"}");
	}

	/** Answers with the client id it was sent and success=false when no scope came. */
	private void echo(HttpExchange ex) throws IOException {
		JsonNode body = JSONFactory.getMapper().readTree(ex.getRequestBody());
		JsonNode req = body.get("request");
		// success mirrors whether a scope came in. The extra unknown field means the test passes
		// only if the client ignores fields it does not map.
		String resp = "{\"response\":{\"success\":" + req.has("scope") + ",\"error\":\"no scope for "
				+ req.get("client_id").asText() + "\",\"unknown\":1}}";
		reply(ex, 200, resp);
	}

	/** Accepts only the latest issued token; may reject the first call as an expired session. */
	private void secure(HttpExchange ex) throws IOException {
		String bearer = ex.getRequestHeaders().getFirst("Authorization");
		bearers.add(bearer);
		// latest is false when no token has been issued yet, or when the header differs from
		// "Bearer " plus the last issued token.
		boolean latest = !issued.isEmpty() && ("Bearer " + issued.get(issued.size() - 1)).equals(bearer);
		// In the refresh test the first call (bearers size 1) is refused, the client gets token 2,
		// and the second call carries the latest token and gets 200.
		if (rejectAll || (rejectFirst && bearers.size() == 1) || !latest) {
			reply(ex, 401, "");
			return;
		}
		reply(ex, 200, "{\"response\":{\"success\":true}}");
	}

	private static void reply(HttpExchange ex, int code, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", "application/json");
		// For HttpServer a length of -1 means no body, while 0 would mean a body of unknown
		// length, so an empty body is sent as -1.
		ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		if (b.length > 0) {
			ex.getResponseBody().write(b);
		}
		ex.close();
	}

	@Test
	void requestGoesWrappedAndTypedResponseComesBackUnwrapped() throws IOException {
		JsonClient client = new JsonClient(base);
		BasicResponse resp = client.post("/api/echo",
				new CredentialRequest("client_credentials", "app", "s3cret", null), BasicResponse.class);
		// the server saw {"request":{...}} without the null scope, and success=false reaches the caller
		assertFalse(resp.isSuccess());
		// The error text carries the client id taken from the request, which shows the fields
		// arrived in the wrapped body.
		assertEquals("no scope for app", resp.getError());
	}

	@Test
	void unauthorizedRefreshesTheTokenOnceAndRetries() throws IOException {
		// The token URL, id and secret match what the token endpoint accepts, so each refresh
		// succeeds.
		JsonClient client = new JsonClient(base, new OauthParamsImpl(base + "/token", "app", "s3cret", "api"));
		BasicResponse resp = client.post("/api/secure", new CredentialRequest("x", "y", "z", null),
				BasicResponse.class);
		assertTrue(resp.isSuccess());
		// One token for the first call and one for the retry, seen in that order.
		assertEquals(2, issued.size());
		assertEquals(List.of("Bearer " + issued.get(0), "Bearer " + issued.get(1)), bearers);
	}

	@Test
	void secondUnauthorizedIsAnErrorNotALoop() {
		// With every call refused, the client can end only by giving up.
		rejectAll = true;
		JsonClient client = new JsonClient(base, new OauthParamsImpl(base + "/token", "app", "s3cret", "api"));
		OauthClientException e = assertThrows(OauthClientException.class,
				() -> client.post("/api/secure", new CredentialRequest("x", "y", "z", null), BasicResponse.class));
		assertEquals("ERR_UNAUTHORIZED", e.getMessage());
		// Two calls and two tokens mean exactly one refresh and one retry before the error, and no
		// loop.
		assertEquals(2, bearers.size());
		assertEquals(2, issued.size());
	}
}
