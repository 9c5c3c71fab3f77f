package uk.org.minerio.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.Authenticator;
import java.net.URL;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import uk.org.minerio.control.ConnectionFactories;
import uk.org.minerio.control.HostData;
import uk.org.minerio.control.Hosts;
import uk.org.minerio.stubs.VideoServerProcess;

/**
 * How the program's HTTP layer (HttpManager as the JDK authenticator, HttpTask) meets the 401, 403
 * and 404 answers of a video server, against the stand-in.
 */
@Timeout(90)
class VideoServerAuthorisationTest {

	private static VideoServerProcess server;
	private static HttpManager manager;

	@BeforeAll
	static void start() throws Exception {
		// Four cameras, credentials admin/secret, and camera 2 denied to the user (the 403 case
		// below).
		server = new VideoServerProcess(4, "vs.user=admin", "vs.password=secret", "vs.deny=2");
		manager = new HttpManager();
		// as the program installs it, but without the credentials dialog
		manager.setAuthenticationDialogAllowed(false);
		// The default authenticator is JVM-wide; stop resets it so later tests do not inherit it.
		Authenticator.setDefault(manager);
	}

	@AfterAll
	static void stop() {
		Authenticator.setDefault(null);
		manager.stop();
		server.close();
	}

	private static HttpTask task(String cgi) throws Exception {
		return new HttpTask(ConnectionFactories.fromURL(new URL(server.url(cgi))), 5);
	}

	@Test
	void unauthorisedUntilTheHostHasCredentials() throws Exception {
		HttpTask refused = task("variable.cgi?variable=c_title[]");
		// No credentials on the host yet, so the server answers 401.
		assertFalse(manager.isSuccessful(Arrays.asList(refused)));
		assertTrue(refused.getAuthorisationAttemptCount() > 0, "a 401 counts as an authorisation attempt");

		// the manager's monitor drops the finished task; until then its count bars the stored credentials
		long end = System.currentTimeMillis() + 5000;
		// If the task does not drop within 5 s, the test goes on and the next request is likely
		// refused.
		while (manager.getTaskCount() > 0 && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		HostData hostData = HostData.getHostData(Hosts.fromString(server.host()));
		// Stored on the host's data, where the manager, as authenticator, finds them.
		hostData.setUsername("admin");
		hostData.setPassword("secret".toCharArray());
		HttpTask accepted = task("variable.cgi?variable=c_title[]");
		assertTrue(manager.isSuccessful(Arrays.asList(accepted)));
		assertEquals(200, accepted.getHttpURLConnection().getResponseCode());

		// a camera the user may not see: 403, which is no authorisation failure
		HttpTask forbidden = task("display_pic.cgi?cam=2");
		assertFalse(manager.isSuccessful(Arrays.asList(forbidden)));
		assertEquals(0, forbidden.getAuthorisationAttemptCount());

		// a camera the server does not have
		HttpTask unknown = task("display_pic.cgi?cam=12");
		assertFalse(manager.isSuccessful(Arrays.asList(unknown)));
		// A 404 is a prompt answer, not a timeout.
		assertFalse(unknown.isTimedOut());
	}
}
