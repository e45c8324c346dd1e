/*
 * Controls the Windows smart card service SCardSvr by running the net and sc command-line tools
 * and waiting for each process to finish. start and stop return the tool's exit code, or -1 when
 * launching the command or waiting for it fails, and isRunning reads the state from the output of
 * sc. On a system that is not Windows, start and stop do nothing and return 0, and isRunning
 * returns true, so PC/SC is treated as available there.
 */
package com.renmetia.jna.smartcardio.tools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SCardServiceHandler {
	private static final Logger log = LogManager.getLogger(SCardServiceHandler.class);

	/**
	 * Matches "win" anywhere in the lower-cased OS name.
	 */
	private static boolean isWindows() {
		return (System.getProperty("os.name").toLowerCase().contains("win"));
	}

	public static int start() {
		if (!isWindows())
			return 0;
		try {
			log.info("ejecutando net start SCardSvr");
			Process proc = Runtime.getRuntime().exec("net start SCardSvr");
			proc.waitFor();
			int exitValue = proc.exitValue();
			log.info("start SCardSvr return " + exitValue);
			return exitValue;
		} catch (IOException | InterruptedException e) {
			log.error(e);
		}
		return -1;
	}

	public static boolean isRunning() {
		if (!isWindows())
			return true;
		try {
			String command = "sc query \"scardsvr\"";
			log.info("ejecutando " + command);
			Process proc = Runtime.getRuntime().exec(command);
			proc.waitFor();
			int exitValue = proc.exitValue();
			// Output is only read when the query succeeds. The first line that mentions RUNNING or
			// STOPPED decides the answer, and any other state, a failed query or an exception ends
			// in false.
			if (exitValue == 0) {
				BufferedReader br = new BufferedReader(new InputStreamReader(proc.getInputStream()));
				String line = "";
				while ((line = br.readLine()) != null) {
					if (line.contains("RUNNING")) {
						log.info("scardsvr running");
						return true;
					} else if (line.contains("STOPPED")) {
						log.info("scardsvr stopped");
						return false;
					}
				}
			}
		} catch (IOException | InterruptedException e) {
			log.error(e);
		}
		return false;
	}

	public static int stop() {
		if (!isWindows())
			return 0;
		try {
			Process proc = Runtime.getRuntime().exec("net stop SCardSvr");
			proc.waitFor();
			int exitValue = proc.exitValue();
			log.info("stop SCardSvr return " + exitValue);
			return exitValue;
		} catch (IOException | InterruptedException e) {
			log.error(e);
		}
		return -1;
	}

}
