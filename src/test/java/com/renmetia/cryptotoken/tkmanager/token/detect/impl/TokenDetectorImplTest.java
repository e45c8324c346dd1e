/*
 * Checks that the token detector, with only its last configure flag set, calls the
 * central-certificate callback of its clients only when the user reported by the tray changes. A
 * daemon thread stands in for the tray app on the loopback port and answers each connection with a
 * JSON reply built from the current value of user. The test changes that value between detect
 * calls and records every callback in order.
 */
package com.renmetia.cryptotoken.tkmanager.token.detect.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.renmetia.cryptotoken.api.token.SmartCardInfo;
import com.renmetia.cryptotoken.tkmanager.token.detect.TokenDetectorClient;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

/**
 * The detector polls the tray app (TCP 6425, as TrayIconClient does) and calls its clients only
 * when the logged-in user changes.
 */
class TokenDetectorImplTest {

	/**
	 * The field is volatile because the serving thread reads it on each request while the test
	 * thread writes it.
	 */
	private volatile String user = "ana";

	@Test
	void callsClientsOnlyWhenTheTrayUserChanges() throws Exception {
		ServerSocket server;
		try {
			server = new ServerSocket(6425, 5, InetAddress.getByName("127.0.0.1"));
		} catch (IOException e) {
			// When the fixed port cannot be bound, the test is skipped instead of failing.
			assumeTrue(false, "port 6425 busy");
			return;
		}
		Thread tray = new Thread(() -> serve(server));
		tray.setDaemon(true);
		tray.start();
		try {
			// A copy-on-write list keeps the recorded calls consistent even if the detector calls
			// back from a thread of its own.
			List<String> calls = new CopyOnWriteArrayList<>();
			TokenDetectorImpl detector = new TokenDetectorImpl();
			detector.addClient(new TokenDetectorClient() {
				@Override
				public Object onUsbDetect(List<File> usbs) {
					calls.add("usb");
					return null;
				}

				@Override
				public Object onCardDetect(List<SmartCardInfo> cards) {
					calls.add("card");
					return null;
				}

				@Override
				public Object onCentralCertDetect(String u) {
					calls.add("user:" + u);
					return null;
				}
			});
			detector.configure(false, false, false, true);

			// The first detection only takes the starting reading, and the second sees the same
			// user, so neither produces a call.
			detector.detect(); // first reading: nothing changed yet
			detector.detect();
			assertEquals(List.of(), calls);

			// Of the two detections after the change, the first sees the new user and the second
			// sees no change, so exactly one call is expected.
			user = "luis";
			detector.detect();
			detector.detect();
			assertEquals(List.of("user:luis"), calls);
		} finally {
			// Closing the server socket makes accept fail in the serving thread, and that ends its
			// loop.
			server.close();
		}
	}

	private void serve(ServerSocket server) {
		while (!server.isClosed()) {
			try (Socket s = server.accept()) {
				InputStream in = s.getInputStream();
				int c;
				// The request is read only up to its closing brace and not to end of stream,
				// because the client keeps the socket open while it waits for the reply.
				while ((c = in.read()) != -1 && c != '}') {
					// request {"Type":"IsUserLogin"}
				}
				// The user is read again for every request, so a change made by the test shows up
				// on the next detect.
				String reply = "{\"result\":true,\"login\":true,\"userId\":\"" + user + "\",\"userPassword\":\"x\"}\n";
				OutputStream out = s.getOutputStream();
				out.write(reply.getBytes(StandardCharsets.UTF_8));
				out.flush();
			} catch (IOException e) {
				// closed
			}
		}
	}
}
