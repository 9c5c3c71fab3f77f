/*
 * Tests the start-up update check against a loopback HTTP server whose body is one line naming a
 * version and a download URI. Each test runs AutoUpdate.check on its own thread, because the tests
 * expect it not to return while the question is open. The first test polls the window list for the
 * titled dialog, checks that its labels name the offered version, and answers No. The second
 * expects no dialog for an equal or newer running version. Both count requests to show the site is
 * read exactly once per check.
 */
package uk.org.minerio.observer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.sun.net.httpserver.HttpServer;

/**
 * The update check at start: a local update site answers "<version> = <uri>"; only a later version
 * than the running one asks the user (answered No here, so no browser opens and nothing exits).
 */
class AutoUpdateTest {

	/**
	 * Set by site and stopped after each test; the loop test replaces it on every pass.
	 */
	private HttpServer server;
	/**
	 * Counts hits on /version.txt; the loop test resets it with getAndSet(0) after each pass.
	 */
	private final AtomicInteger requests = new AtomicInteger();

	/**
	 * Binding port 0 lets the system choose a free port, which is read back to build the URL, so
	 * tests never clash on a fixed port; each call replaces the server field.
	 */
	private String site(final String firstLine) throws Exception {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/version.txt", exchange -> {
			requests.incrementAndGet();
			// The trailing newline makes firstLine a complete first line, and the length comes
			// from the encoded bytes, since sendResponseHeaders needs the byte count.
			byte[] body = (firstLine + "\n").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/version.txt";
	}

	@AfterEach
	void stop() {
		if (server != null) {
			server.stop(0);
		}
	}

	/** The update question, if showing (other tests in this JVM may leave their own windows). */
	private static JDialog showingDialog() throws Exception {
		// Window.getWindows is read on the event thread through invokeAndWait, and the reference
		// carries the result back; if several dialogs match, the last one found wins.
		final AtomicReference<JDialog> found = new AtomicReference<JDialog>();
		EventQueue.invokeAndWait(() -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing() && "Update ObserVer".equals(((JDialog) w).getTitle())) {
					found.set((JDialog) w);
				}
			}
		});
		return found.get();
	}

	/**
	 * Depth first, appending every JLabel's text and a space, so the caller can search the
	 * dialog's words as one string.
	 */
	private static void collectText(Container c, StringBuilder sb) {
		for (Component child : c.getComponents()) {
			if (child instanceof JLabel) {
				sb.append(((JLabel) child).getText()).append(' ');
			}
			if (child instanceof Container) {
				collectText((Container) child, sb);
			}
		}
	}

	@Test
	@Timeout(value = 30, unit = TimeUnit.SECONDS)
	void laterVersionOnTheSiteAsksToUpdate() throws Exception {
		final String url = site("2.1.0 = http://127.0.0.1:9/observer-2.1.0.zip");
		Thread check = new Thread(() -> AutoUpdate.check(null, "2.0.9", url), "update-check");
		check.start();
		JDialog dialog = null;
		// Polls every 100 ms with no limit of its own; the 30-second @Timeout ends the test if the
		// dialog never shows.
		while (dialog == null) {
			Thread.sleep(100);
			dialog = showingDialog();
		}
		StringBuilder text = new StringBuilder();
		collectText(dialog.getContentPane(), text);
		assertTrue(text.toString().contains("2.1.0"), text.toString());
		// OptionsDialogTest.find matches a JButton by its text.
		final JButton no = OptionsDialogTest.find(dialog.getContentPane(), JButton.class, "No");
		assertNotNull(no);
		EventQueue.invokeAndWait(() -> no.doClick());
		// join has a limit and isAlive is checked after it, so a check still running after 10
		// seconds fails the assert rather than hanging the test.
		check.join(10_000);
		assertTrue(!check.isAlive(), "the check returns once answered No");
		assertEquals(1, requests.get());
	}

	@Test
	@Timeout(value = 30, unit = TimeUnit.SECONDS)
	void sameOrOlderVersionAsksNothing() throws Exception {
		// Against the site's 2.1.0: an equal version, and 2.10.0, whose middle part 10 is greater
		// than 1.
		for (String running : new String[] {"2.1.0", "2.10.0"}) {
			final String url = site("2.1.0 = http://127.0.0.1:9/observer-2.1.0.zip");
			Thread check = new Thread(() -> AutoUpdate.check(null, running, url), "update-check");
			check.start();
			check.join(10_000);
			assertTrue(!check.isAlive(), "no question for a running " + running);
			assertNull(showingDialog());
			// getAndSet(0) checks that this pass made one request and clears the count for the
			// next pass.
			assertEquals(1, requests.getAndSet(0));
			// Stopped here because the next pass's site call replaces the field, and stop after
			// the test only reaches the last server.
			server.stop(0);
		}
	}
}
