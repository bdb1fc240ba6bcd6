package com.fendanex.sfi;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import sun.misc.Signal;

/**
 * Stand-in for the host program's toolkit API. Its settings are JVM system properties:
 * sfi.debug (true turns the debug output on), sfi.workdir (the working directory, else user.dir)
 * and sfi.proxy (the HTTP proxy as host:port, none when unset). Break is Ctrl-C. Loading the class
 * loads the stand-in for the host's native progress display (stubs/native).
 */
public class SFIToolkit {
	private static final String NAME = "HostProgram";
	private static final String VERSION = "1.0";
	private static volatile boolean breakPressed = false;

	static {
		System.loadLibrary("status_show_percent");
		Signal.handle(new Signal("INT"), sig -> breakPressed = true);
	}

	public static void displayln(String s) {
		System.out.println(s);
	}

	public static void error(String s) {
		System.err.print(s);
	}

	public static void errorln(String s) {
		System.err.println(s);
	}

	/**
	 * Writes s to the error output when the debug setting is on, and returns whether it is.
	 */
	public static boolean errorDebug(String s) {
		boolean on = Boolean.getBoolean("sfi.debug");
		if (on)
			System.err.print(s);
		return on;
	}

	public static String stackTraceToString(Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	/**
	 * Returns the name of a new temporary file, removed when the JVM exits.
	 */
	public static String getTempFile() throws IOException {
		File f = File.createTempFile("StTmp", null);
		f.deleteOnExit();
		return f.getPath();
	}

	public static String getWorkingDir() {
		return System.getProperty("sfi.workdir", System.getProperty("user.dir"));
	}

	/**
	 * Applies the sfi.proxy setting to the JVM's HTTP and HTTPS proxy properties, or clears them.
	 */
	public static void loadStataProxySettings() {
		String proxy = System.getProperty("sfi.proxy", "");
		int colon = proxy.lastIndexOf(':');
		for (String scheme : new String[] {"http", "https"}) {
			if (colon > 0) {
				System.setProperty(scheme + ".proxyHost", proxy.substring(0, colon));
				System.setProperty(scheme + ".proxyPort", proxy.substring(colon + 1));
			} else {
				System.clearProperty(scheme + ".proxyHost");
				System.clearProperty(scheme + ".proxyPort");
			}
		}
	}

	public static String getAgentString() {
		return NAME + "/" + VERSION + " (" + System.getProperty("os.name") + "; "
				+ System.getProperty("os.arch") + ") Java/" + System.getProperty("java.version");
	}

	/**
	 * Returns 1 when Break was pressed since the last poll, else 0.
	 */
	public static int pollstd() {
		if (!breakPressed)
			return 0;
		breakPressed = false;
		return 1;
	}
}
