/*
 * Reads the os.name property, matches "win" or "linux" in it without regard to case, and gives the
 * current process id.
 */
package com.renmetia.utils;

public class OSUtils {

	public static String getOsName() {
		return System.getProperty("os.name");
	}

	public static boolean isWindows() {
		return getOsName().toLowerCase().contains("win");
	}

	public static boolean isLinux() {
		return getOsName().toLowerCase().contains("linux");
	}

	public static long getPID() {
		return ProcessHandle.current().pid();
	}
}
