/*
 * Puts a JDK HttpServer on a free loopback port in place of the credential server and tests the
 * client from FactoryClient against it. The checkcode handler grants only the code recorded for
 * the serial in sentCodes, and the dobleauth handler always fails. Each test gets a new server and
 * client.
 */
package com.renmetia.ws.credential.client.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.renmetia.oauth.json.JSONFactory;
import com.renmetia.ws.credential.client.factory.FactoryClient;
import com.renmetia.ws.credential.client.interfaces.IClient;
import com.renmetia.ws.credential.client.model.CredentialResponse;
import com.renmetia.ws.credential.json.enums.Errors;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** 025 credential client: bare request body, {"response":...} reply, HTTP errors as a failed result. */
class ClientTest {

	private HttpServer server;
	private IClient client;
	/**
	 * Maps the serial to the only code the checkcode handler accepts.
	 */
	private final Map<String, Integer> sentCodes = Map.of("0A1B2C", 482913);

	@BeforeEach
	void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/credential/checkcode/", ex -> {
			JsonNode req = JSONFactory.getMapper().readTree(ex.getRequestBody());
			Integer expected = sentCodes.get(req.get("serial").asText());
			// The null check must come first: unboxing a null expected would throw, so an unknown
			// serial falls to the KO branch instead.
			String resp = expected != null && expected == req.get("code").asInt()
					? "{\"type\":\"MESSAGE\",\"value\":\"OK\",\"cause\":\"NO_ERROR\"}"
					: "{\"type\":\"ERROR\",\"value\":\"KO\",\"cause\":\"OUT_OF_CHECKING_TIME\"}";
			// The verdict is wrapped under a response field, with a trailing newline.
			byte[] b = ("{\"response\":" + resp + "}\n").getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		server.createContext("/credential/dobleauth/", ex -> {
			// Always a 500 with no body (-1).
			ex.sendResponseHeaders(500, -1);
			ex.close();
		});
		server.start();
		// Base URL only, on the port actually bound.
		client = new FactoryClient().getClient("http://127.0.0.1:" + server.getAddress().getPort(), 5000);
	}

	@AfterEach
	void stop() {
		server.stop(0);
	}

	@Test
	void checkCodeSendsSerialAndCodeAndReadsTheVerdict() {
		CredentialResponse ok = client.checkCode(482913, "0A1B2C");
		assertTrue(ok.isSucceded());
		assertEquals("OK", ok.getResult().getValue());

		// A wrong code must give KO, with the cause read into the Errors enum.
		CredentialResponse ko = client.checkCode(111111, "0A1B2C");
		assertEquals("KO", ko.getResult().getValue());
		assertEquals(Errors.OUT_OF_CHECKING_TIME, ko.getResult().getCause());
	}

	@Test
	void serverErrorGivesAFailedResponse() {
		CredentialResponse resp = client.sendCodeSms("0A1B2C");
		// An HTTP 500 must come back as a failed response with a null result, not as an exception.
		assertTrue(resp.isFailed());
		assertEquals(null, resp.getResult());
	}
}
