/*
 * Runs external commands, either through cmd.exe or as a direct argument list, and returns their
 * merged stdout and stderr as text. A command gets at most 30 seconds before it is killed. A
 * background thread collects the output while the caller waits for the process to exit.
 */
package com.renmetia.autoupdate.services;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CommandExecService {

	private static final Logger log = LogManager.getLogger(CommandExecService.class);


	public static String executeCmd(String command) throws InterruptedException, IOException {
		log.info("ejecutando: {}", command);

		// Passing the command to cmd.exe /C lets it use shell built-ins and pipes.
		Process proc = new ProcessBuilder()
				.redirectErrorStream(true)
				.command("cmd.exe", "/C", command)
				.start();

		return execute(proc);
	}

	public static String execute(String... command) throws InterruptedException, IOException {
		log.info("ejecutando: {}",  String.join(" ", command));

		Process proc = new ProcessBuilder()
				.redirectErrorStream(true)
				.command(command)
				.start();
		return execute(proc);
	}

	public static String execute(Process proc) throws InterruptedException, IOException {
		InputStream in = proc.getInputStream();

		StringBuilder sb = new StringBuilder();
		// The output is drained on its own thread so the child never stalls on a full pipe while
		// waitFor blocks below. The bytes are decoded with code page 850.
		Thread outputReader = new Thread(() -> {
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, Charset.forName("850")))) {
				String line;
				while ((line = reader.readLine()) != null)
					sb.append(line).append("\n");
			} catch (IOException e) {
				log.error("error leyendo la salida", e);
			}
		});
		outputReader.start();

		boolean waitFor = proc.waitFor(30, TimeUnit.SECONDS);
		if (!waitFor) {
			log.info("el comando no ha terminado de ejecutarse");
			// Forcibly killing the process and waiting for it ensures the exitValue call below
			// cannot throw IllegalThreadStateException.
			proc.destroyForcibly().waitFor();
		}

		int exitValue = proc.exitValue();
		log.info("exit value " + exitValue);

		// Joining the reader first means sb holds the complete output, with each line ending in
		// "\n", before it is read.
		outputReader.join();
		String out = sb.toString();
		log.info("salida:\n" + out);
		return out;
	}

	/**
	 * Commands run one after another and their output is discarded. The first exception stops the
	 * rest.
	 */
	public static void executeMultipleCommands(String[] commands) throws InterruptedException, IOException {
		for (String command : commands)
			executeCmd(command);
	}

	public static void executeMultipleCommands(List<String> commands) throws InterruptedException, IOException {
		for (String command : commands)
			executeCmd(command);
	}
}
