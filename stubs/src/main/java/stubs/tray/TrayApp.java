/*
 * Stand-in for the tray app of the central remote-key service that 004's TrayIconClient asks who is logged
 * in (TCP 127.0.0.1:6425, the port the client names): one JSON request per connection, one JSON line back.
 * {"Type":"IsUserLogin"} -> the user and password it was started with; {"Type":"ShowWindow"} -> logs that
 * its window is shown. Run: java stubs.tray.TrayApp <user> <password>
 */
package stubs.tray;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TrayApp {

	private static final Logger log = LogManager.getLogger(TrayApp.class);
	private static final ObjectMapper mapper = new ObjectMapper();
	public static final int PORT = 6425;

	private final String user;
	private final String password;
	private final ServerSocket socket;

	public TrayApp(String user, String password) throws IOException {
		this.user = user;
		this.password = password;
		socket = new ServerSocket(PORT, 5, InetAddress.getByName("127.0.0.1"));
	}

	public static void main(String[] args) throws IOException {
		new TrayApp(args[0], args[1]).start();
		System.out.println("tray app on 127.0.0.1:" + PORT + " with " + args[0] + " logged in");
	}

	public void start() {
		Thread thread = new Thread(() -> {
			while (!socket.isClosed()) {
				try (Socket s = socket.accept()) {
					serve(s);
				} catch (IOException e) {
					// closed
				}
			}
		}, "tray app");
		thread.start();
	}

	public void stop() throws IOException {
		socket.close();
	}

	private void serve(Socket s) throws IOException {
		// the client sends the JSON object with no line end and waits for the answer line
		StringBuilder request = new StringBuilder();
		InputStream in = s.getInputStream();
		int c;
		while ((c = in.read()) != -1) {
			request.append((char) c);
			if (c == '}') {
				break;
			}
		}
		ObjectNode reply = mapper.createObjectNode();
		switch (mapper.readTree(request.toString()).path("Type").asText()) {
		case "IsUserLogin":
			reply.put("result", true).put("login", true).put("userId", user).put("userPassword", password);
			break;
		case "ShowWindow":
			log.info("tray app window shown for " + user);
			reply.put("result", true);
			break;
		default:
			reply.put("result", false);
		}
		OutputStream out = s.getOutputStream();
		out.write((mapper.writeValueAsString(reply) + "\n").getBytes(StandardCharsets.UTF_8));
		out.flush();
	}
}
