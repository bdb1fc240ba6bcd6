package com.fendanex.sfi;

/**
 * Stand-in for the host program's macro API: a global macro is the JVM system property of the
 * same name.
 */
public class Macro {
	/**
	 * Returns the global's value, "" when it is unset.
	 */
	public static String getGlobal(String name, int option) {
		return System.getProperty(name, "");
	}
}
