/*
 * Tests Javacall, which loads a class from a class path, calls a static method with string
 * arguments and remembers the last path used until discard. A small Plug class is compiled before
 * each test. After each test the loader is discarded and sfi.workdir is cleared, so no state
 * carries over between tests.
 */
package com.fendanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.nio.file.Files;

import javax.tools.ToolProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JavacallTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File dir;

	/** Compiles the plug-in into a folder of its own, off the test's classpath. */
	@Before
	public void compilePlugin() throws Exception {
		// The path is canonical because the tests expect getLastClasspath to equal it exactly,
		// even when it was reached through a relative entry.
		dir = tmp.newFolder("plugins").getCanonicalFile();
		File src = new File(tmp.getRoot(), "Plug.java");
		Files.writeString(src.toPath(), "public class Plug {\n"
				+ "  public static int sum(String[] a) { int s = 0; for (String x : a) s += Integer.parseInt(x); return s; }\n"
				+ "  public int inst(String[] a) { return 1; }\n"
				+ "  public static long wide(String[] a) { return 1; }\n"
				+ "}\n");
		// This needs a JDK; run returns 0 on success, and the class lands off the test classpath,
		// so it can be reached only through the path given to load.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
				"-d", dir.getPath(), src.getPath()));
	}

	@After
	public void discard() {
		Javacall.discard();
		System.clearProperty("sfi.workdir");
	}

	@Test
	public void callsPluginAndForgetsItOnDiscard() throws Exception {
		assertEquals("", Javacall.getLastClasspath());
		// sum adds 2 and 3 to give 5.
		assertEquals(5, Javacall.load("Plug", "sum", dir.getPath(), File.pathSeparator, new String[] {"2", "3"}));
		assertEquals(dir.getPath(), Javacall.getLastClasspath());
		Javacall.discard();
		assertEquals("", Javacall.getLastClasspath());
	}

	@Test
	public void rejectsInstanceAndNonIntMethods() {
		String[] args = {};
		assertThrows(NoSuchMethodException.class, () -> Javacall.load("Plug", "inst", dir.getPath(), ":", args));
		// Only static methods returning int are accepted: inst is an instance method and wide
		// returns long.
		assertThrows(NoSuchMethodException.class, () -> Javacall.load("Plug", "wide", dir.getPath(), ":", args));
	}

	@Test
	public void findsRelativeEntryUnderHostWorkingDir() throws Exception {
		System.setProperty("sfi.workdir", dir.getParent());
		// "plugins" is relative, so it is looked up under sfi.workdir; the entry holds no
		// separator, so the ":" is never met.
		assertEquals(1, Javacall.load("Plug", "sum", "plugins", ":", new String[] {"1"}));
		assertEquals(dir.getPath(), Javacall.getLastClasspath());
	}
}
