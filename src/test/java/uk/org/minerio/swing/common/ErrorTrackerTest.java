/*
 * Checks that ErrorTracker.submit returns false when the report-URL system property is unset, and
 * that with it pointing at a loopback HttpServer it returns true after exactly one POST whose body
 * holds the user comment and the exception text. The property is JVM-wide state, so it is cleared
 * after each test.
 */
package uk.org.minerio.swing.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JFrame;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import fj.P;
import fj.data.Option;

/**
 * Error reports go only where the setting points on this machine; with no setting nothing is
 * sent.
 */
@Timeout(20)
class ErrorTrackerTest {

	@AfterEach
	void clearSetting() {
		// Without this, a URL left set by the posting test would make the no-setting test send.
		System.clearProperty(ErrorTracker.REPORT_URL_PROPERTY);
	}

	private static ErrorTracker tracker() {
		return new ErrorTracker(new JFrame(), "Test", "1.0", Option.<Runnable>none(), P.p(Boolean.TRUE));
	}

	@Test
	void nothingIsSentWithoutTheSetting() {
		assertFalse(tracker().submit(new RuntimeException("boom"), Option.<String>none()));
	}

	@Test
	void reportIsPostedToTheLoopbackAddressSet() throws Exception {
		final AtomicInteger posts = new AtomicInteger();
		final AtomicReference<String> body = new AtomicReference<String>();
		// Port 0 makes the system pick a free port; the URL below reads it back through
		// getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/report.php", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				posts.incrementAndGet();
				InputStream in = exchange.getRequestBody();
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int n;
				// Copies the whole request body; read returns -1 at the end, which stops the loop.
				while ((n = in.read(buffer)) > 0) {
					bytes.write(buffer, 0, n);
				}
				body.set(new String(bytes.toByteArray(), "UTF-8"));
				// A length of 0 sends the response chunked; closing the stream ends it.
				exchange.sendResponseHeaders(200, 0);
				OutputStream out = exchange.getResponseBody();
				out.close();
			}
		});
		server.start();
		try {
			System.setProperty(ErrorTracker.REPORT_URL_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort() + "/report.php");
			assertTrue(tracker().submit(new RuntimeException("boom"), Option.some("while testing")));
			// Read straight after submit returns, so the test expects the post to be complete by
			// then.
			assertEquals(1, posts.get());
			// The comment travels as a multipart field named UserComment, and the exception
			// appears in its toString form.
			assertTrue(body.get().contains("name=\"UserComment\""));
			assertTrue(body.get().contains("while testing"));
			assertTrue(body.get().contains("java.lang.RuntimeException: boom"));
		} finally {
			server.stop(0);
		}
	}
}
