/*
 * Tests file downloads against a local HTTP server that is started before each test and stopped
 * after it. Each test drives StUrlExtender.saveToFile, or the private background download in
 * StWebTools, against the server's base URL, then checks the return code and the saved file. The
 * handler counts down missingServed after each 404, so the background test can wait until a
 * missing file has been asked for.
 */
package com.fendanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.fendanex.sfi.SFIToolkit;
import com.sun.net.httpserver.HttpServer;

import sun.misc.Signal;

public class DownloadTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private HttpServer server;
	private String base;
	/**
	 * One count is enough because only the first 404 matters, and JUnit builds a fresh instance,
	 * with a fresh latch, for each test.
	 */
	private final CountDownLatch missingServed = new CountDownLatch(1);

	/** Starts a server that answers /data with its body and anything else with 404. */
	@Before
	public void startServer() throws Exception {
		server = serve("hello world");
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	private HttpServer serve(String body) throws Exception {
		// Port 0 takes a free port from the system, which startServer reads back; a backlog of 0
		// means the system default.
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.createContext("/", ex -> {
			byte[] b = body.getBytes(StandardCharsets.UTF_8);
			boolean found = ex.getRequestURI().getPath().equals("/data");
			// A length of -1 sends no body, so the 404 reply is headers only.
			ex.sendResponseHeaders(found ? 200 : 404, found ? b.length : -1);
			ex.getResponseBody().write(found ? b : new byte[0]);
			ex.close();
			// The count goes down after close, so the 404 has been fully sent by the time a
			// waiting test wakes.
			if (!found)
				missingServed.countDown();
		});
		s.start();
		return s;
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private String read(String f) throws Exception {
		return Files.readString(new File(f).toPath());
	}

	@Test
	public void savesToFileWithItsReturnCodes() throws Exception {
		String f = tmp.getRoot() + "/out";
		assertEquals(0, StUrlExtender.saveToFile(base + "/data", f));
		assertEquals("hello world", read(f));
		assertEquals(404, StUrlExtender.saveToFile(base + "/nothing", f));
		int closed;
		// Binding and then closing a socket leaves a port with most likely nothing listening, so
		// the connection is refused and 4 is expected.
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		assertEquals(4, StUrlExtender.saveToFile("http://127.0.0.1:" + closed + "/data", f));
		// The .invalid domain never resolves, which gives the unknown-host case.
		assertEquals(2, StUrlExtender.saveToFile("http://files.invalid/data", f));
		assertEquals(11, StUrlExtender.saveToFile("no url", f));
		// The parent folders do not exist, so the file cannot be created even though the download
		// itself works.
		assertEquals(-603, StUrlExtender.saveToFile(base + "/data", tmp.getRoot() + "/no/dir/out"));
	}

	@Test
	public void breakStopsAndKeepsWhatArrived() throws Exception {
		// Loading SFIToolkit installs the handler, and pollstd resets the Break flag.
		SFIToolkit.pollstd(); // installs the Ctrl-C handler and clears an earlier Break
		// The handler sets the Break flag; the sleep gives the signal thread time to run first.
		Signal.raise(new Signal("INT"));
		Thread.sleep(500);
		String f = tmp.getRoot() + "/out";
		assertEquals(1, StUrlExtender.saveToFile(base + "/data", f));
		// Only the first byte, "h", is expected: the download stops at Break and leaves what was
		// already written.
		assertEquals("h", read(f));
	}

	@Test
	public void downloadsInTheBackground() throws Exception {
		Method m = StWebTools.class.getDeclaredMethod("doBackgroundDownload", String[].class);
		m.setAccessible(true);
		String missing = tmp.getRoot() + "/missing";
		// The call returns 0 at once, even for a missing file, and the download goes on in the
		// background.
		assertEquals(0, m.invoke(null, (Object) new String[] {base + "/nothing", missing}));
		String f = tmp.getRoot() + "/bg";
		assertEquals(0, m.invoke(null, (Object) new String[] {base + "/data", f}));
		// Polls every 100 ms, for about 10 s at most, until the file holds all 11 characters of
		// "hello world".
		for (int i = 0; i < 100 && !(new File(f).exists() && read(f).length() == 11); i++)
			Thread.sleep(100);
		assertEquals("hello world", read(f));
		// Waits at most 10 s for the 404, then a little longer, so that a file created after the
		// reply would be seen.
		missingServed.await(10, TimeUnit.SECONDS);
		Thread.sleep(300);
		assertFalse(new File(missing).exists());
	}

	@Test
	public void downloadsThroughTheHostProxy() throws Exception {
		// The second server acts as the proxy, and it answers because the path of the proxied
		// request is still /data.
		HttpServer proxy = serve("via proxy");
		System.setProperty("sfi.proxy", "127.0.0.1:" + proxy.getAddress().getPort());
		try {
			String f = tmp.getRoot() + "/out";
			// files.invalid cannot resolve, so a success shows that the request went through the
			// proxy.
			assertEquals(0, StUrlExtender.saveToFile("http://files.invalid/data", f));
			assertEquals("via proxy", read(f));
		} finally {
			System.clearProperty("sfi.proxy");
			// Runs after sfi.proxy is cleared, so the proxy settings are read again without it
			// before the proxy stops.
			StWebTools.loadStataProxySettings();
			proxy.stop(0);
		}
	}
}
