/*
 * Tests GetPython.getPython, which runs a given program and returns its record string, or "" when
 * nothing usable answers, and tests the version check isPythonLibAvaiable.
 */
package com.fendanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GetPythonTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void probesPython3() {
		String res = GetPython.getPython("python3");
		// Needs python3 on the PATH; the result must hold pyh, ver 3.x.y, arch, pl and dir fields,
		// each ending in ';'.
		assertTrue(res, res.matches("pyh:[^;]+;ver:3\\.\\d+\\.\\d+;arch:\\w+;pl:[^;]+;dir:[^;]+;"));
	}

	@Test
	public void givesEmptyForNoInterpreter() throws Exception {
		assertEquals("", GetPython.getPython("sh"));          // writes to stderr
		assertEquals("", GetPython.getPython("echo"));        // no version record
		assertEquals("", GetPython.getPython("true"));        // no output at all
		// This path names a file that does not exist.
		assertEquals("", GetPython.getPython(tmp.getRoot() + "/none"));
	}

	@Test
	public void oldPythonGetsNoLibraryPaths() throws Exception {
		File exe = tmp.newFile("python26");
		// The script prints only three fields; for version 2.6.9 they come back unchanged, with no
		// pl or dir.
		Files.writeString(exe.toPath(), "#!/bin/sh\nprintf 'pyh:/old;ver:2.6.9;arch:64bit;'\n");
		exe.setExecutable(true);
		assertEquals("pyh:/old;ver:2.6.9;arch:64bit;", GetPython.getPython(exe.getPath()));
	}

	@Test
	public void versionRule() {
		assertTrue(GetPython.isPythonLibAvaiable("pyh:/usr;ver:3.0.1;arch:64bit;"));
		// 2.7.18 passes and 2.6.9 fails, and the ver field alone is enough.
		assertTrue(GetPython.isPythonLibAvaiable("ver:2.7.18;"));
		assertFalse(GetPython.isPythonLibAvaiable("ver:2.6.9;"));
	}
}
