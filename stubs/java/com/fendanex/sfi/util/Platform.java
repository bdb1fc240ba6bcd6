package com.fendanex.sfi.util;

/**
 * Stand-in for the host program's platform API.
 */
public class Platform {
	public static boolean isWindows() {
		return System.getProperty("os.name", "").startsWith("Windows");
	}
}
