/*
 * Tests the download helper against a local HTTP server that is started fresh before each test and
 * stopped after it. One test expects a 200 answer to end up as the target file's content. The
 * other expects a server error to fail within ten seconds and to leave neither the target nor a
 * ".part" file beside it.
 */
package net.jalvoto.piratesdoom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

class DownloadsTest {
	@TempDir
	Path dir;

	private HttpServer server;

	/** Serves "IWAD" at /doom1.wad and a 1 MiB server error at /broken.wad. */
	@BeforeEach
	void serve() throws IOException {
		// Port 0 lets the system pick a free loopback port, and at() reads it back, so no fixed
		// port can clash.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		answer("/doom1.wad", 200, "IWAD".getBytes(StandardCharsets.US_ASCII));
		// The error body is 1 << 20 = 1,048,576 zero bytes; the test below expects the failure to
		// come without the whole body being read.
		answer("/broken.wad", 500, new byte[1 << 20]);
		server.start();
	}

	private void answer(String path, int status, byte[] body) {
		server.createContext(path, exchange -> {
			// A length of body.length sends it as Content-Length, so the client knows where the
			// body ends.
			exchange.sendResponseHeaders(status, body.length);
			try (var out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
	}

	@AfterEach
	void stop() {
		// A delay of 0 closes the server at once and frees its port before the next test.
		server.stop(0);
	}

	private URI at(String path) {
		return URI.create("http://127.0.0.1:" + server.getAddress().getPort() + path);
	}

	@Test
	void okAnswerLandsInTheTarget() throws IOException {
		final var target = dir.resolve("DOOM1.WAD");
		Downloads.toFile(at("/doom1.wad"), target);
		assertEquals("IWAD", Files.readString(target));
	}

	@Test
	void serverErrorWithABodyFailsWithoutWaitingOnIt() {
		final var target = dir.resolve("DOOM1.WAD");
		// assertTimeoutPreemptively runs the call on another thread and abandons it after 10 s, so
		// a download that hangs on the error body fails the test instead of stalling the build.
		assertTimeoutPreemptively(Duration.ofSeconds(10),
				() -> assertThrows(IOException.class, () -> Downloads.toFile(at("/broken.wad"), target)));
		assertFalse(Files.exists(target));
		// A leftover partial file under the ".part" name would also fail the test.
		assertFalse(Files.exists(dir.resolve("DOOM1.WAD.part")));
	}
}
