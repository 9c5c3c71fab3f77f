package uk.org.minerio.edp2.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

import org.jdesktop.swingx.JXTreeTable;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import uk.org.minerio.common.edp.db.cache.AlarmSession;

/**
 * Logs in to, and works against, the EDP stand-in (stubs/edp/EdpStandIn.java) run on loopback
 * as a child process; the client joins its TreeCache on 127.0.0.1.
 */
@Timeout(120)
class EventDistributionPointTest {

	private static Process standIn;
	private static int port;
	/**
	 * The Settings of the current test's client, kept so logoutAndForget can find and release that
	 * client.
	 */
	private Settings settings;

	@BeforeAll
	static void startStandIn() throws Exception {
		// Set before any cache starts, so the client's cache binds to loopback and uses plain Java
		// serialization.
		System.setProperty("bind.address", "127.0.0.1");
		System.setProperty("serialization.jboss", "false");
		ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		port = s.getLocalPort();
		s.close();
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		standIn = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
				"stubs/edp/EdpStandIn.java", Integer.toString(port), "18081", "4")
			.redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(standIn.getInputStream()));
		String line;
		while ((line = out.readLine()) != null && !line.startsWith("EDP LISTENING")) {
			// wait for the stand-in to answer
		}
		assertNotNull(line, "the EDP stand-in did not start");
		// Keep draining its output so it never blocks on a full pipe.
		final BufferedReader drain = out;
		Thread t = new Thread() {
			public void run() {
				try {
					while (drain.readLine() != null) { }
				} catch (Exception ignored) { }
			}
		};
		// A daemon thread, so the draining never keeps the test JVM running.
		t.setDaemon(true);
		t.start();
	}

	@AfterAll
	static void stopStandIn() throws Exception {
		if (standIn != null) {
			standIn.destroy();
			standIn.waitFor(10, TimeUnit.SECONDS);
		}
	}

	@AfterEach
	void logoutAndForget() {
		if (settings != null) {
			EventDistributionPoint edp = EventDistributionPointFactory.getEdp(settings);
			if (edp.isLoggedIn()) {
				edp.logout();
			}
			EventDistributionPointFactory.destroyEdp(settings);
		}
	}

	private EventDistributionPoint edp(int debug) {
		// Stored in the field so logoutAndForget can reach this client after the test.
		settings = new Settings(null, null);
		settings.setIpAddress("127.0.0.1");
		settings.setPort(port);
		settings.setDebugFilter(debug);
		return EventDistributionPointFactory.getEdp(settings);
	}

	/** Raises an alarm through the stand-in's control action; returns its id. */
	private static int raise(String arcId, int camera) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port
			+ "/edp/standin/RaiseAlarm?arcId=" + arcId + "&camera=" + camera).openConnection();
		BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream()));
		StringBuilder body = new StringBuilder();
		for (String l; (l = in.readLine()) != null; ) {
			body.append(l);
		}
		assertEquals(200, c.getResponseCode());
		// Keeps only the digits between the alarmId tags, so a body ending in
		// <alarmId>17</alarmId> gives 17. If there are no such tags, the whole body goes to
		// parseInt, which throws NumberFormatException.
		return Integer.parseInt(body.toString().replaceAll(".*<alarmId>(\\d+)</alarmId>.*", "$1"));
	}

	private static void waitFor(String what, java.util.concurrent.Callable<Boolean> condition) throws Exception {
		// Polls every 100 ms for up to 60 s. The condition is checked before each sleep, so a
		// condition that is already true returns at once; on time-out the assertion fails the
		// test.
		long end = System.currentTimeMillis() + 60000;
		while (!condition.call()) {
			assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
			Thread.sleep(100);
		}
	}

	@Test
	void loginAndLogout() {
		EventDistributionPoint edp = edp(0);

		HashMap<String, String> refused = edp.login("operator", "wrong", false);
		assertFalse(EventDistributionPoint.wasRequestSuccesful(refused));
		// A wrong password is refused with error number -1001 and leaves the client logged out.
		assertEquals("-1001", refused.get("ERROR_NUMBER"));
		assertFalse(edp.isLoggedIn());

		assertTrue(EventDistributionPoint.wasRequestSuccesful(edp.login("operator", "secret", false)));
		assertTrue(edp.isLoggedIn());
		assertNotNull(edp.getUserSessionId());
		assertTrue(EventDistributionPoint.wasRequestSuccesful(edp.getHeartbeat()));

		assertTrue(EventDistributionPoint.wasRequestSuccesful(edp.logout()));
		assertFalse(edp.isLoggedIn());
	}

	@Test
	void aHeartbeatToAServerThatIsGoneFails() throws Exception {
		ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		int closedPort = s.getLocalPort();
		// Closed right after binding, so nothing listens on this port when the heartbeat is sent.
		s.close();
		settings = new Settings(null, null);
		settings.setIpAddress("127.0.0.1");
		settings.setPort(closedPort);
		EventDistributionPoint edp = EventDistributionPointFactory.getEdp(settings);
		// Gives the client a session id without logging in, then sends a heartbeat to the closed
		// port.
		edp.setUserSessionId("US-gone");

		HashMap<String, String> heartbeat = edp.getHeartbeat();
		assertFalse(EventDistributionPoint.wasRequestSuccesful(heartbeat));
		// A connection failure is reported in the returned map under the HTTP_EDP_COMMS_ERROR key
		// rather than thrown.
		assertEquals("true", heartbeat.get(EventDistributionPoint.HTTP_EDP_COMMS_ERROR));
		edp.setUserSessionId(null);
	}

	@Test
	void raisedAlarmReachesTheTreeAndIsClosed() throws Exception {
		final EventDistributionPoint edp = edp(0);
		assertTrue(EventDistributionPoint.wasRequestSuccesful(edp.login("operator", "secret", true)));
		assertNotNull(edp.getCacheManager(), "the client did not join the stand-in's cache");
		// A join that times out on a busy machine ends in a merge of the two caches, which can take over 30 s.
		java.lang.reflect.Field field = edp.getCacheManager().getClass().getDeclaredField("_treeCache");
		field.setAccessible(true);
		final org.jboss.cache.TreeCache cache = (org.jboss.cache.TreeCache) field.get(edp.getCacheManager());
		waitFor("the client's cache to be one with the stand-in's", new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return cache.getMembers().size() == 2;
			}
		});

		final JXTreeTable table = new JXTreeTable();
		final AlarmsTreeTableModel[] model = new AlarmsTreeTableModel[1];
		// The model and table are set up on the event dispatch thread, as Swing requires.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				model[0] = new AlarmsTreeTableModel(settings, table);
				table.setTreeTableModel(model[0]);
			}
		});
		final DefaultMutableTreeNode root = (DefaultMutableTreeNode) model[0].getRoot();

		// An alarm with no site id is auto-accepted by the new-alarm handler when the operator
		// has no call open.
		final int alarmId = raise("", 2);
		waitFor("the alarm in the tree", new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return root.getChildCount() == 1 && root.getChildAt(0).getChildCount() == 1;
			}
		});
		ArcTreeNode site = (ArcTreeNode) root.getChildAt(0);
		assertEquals(alarmId, ((uk.org.minerio.common.edp.db.cache.Alarm)
			((DefaultMutableTreeNode) site.getChildAt(0)).getUserObject()).getAlarmId());
		assertEquals(2, ((uk.org.minerio.common.edp.db.cache.Alarm)
			((DefaultMutableTreeNode) site.getChildAt(0)).getUserObject()).getChannelNumber());

		// The alarm session id is set once the auto-accept has gone through, so the test waits for
		// it.
		waitFor("the alarm session", new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return edp.getAlarmSessionId() != null;
			}
		});
		String session = edp.getAlarmSessionId();

		// Closing with reason "1" clears the client's session, and the cached session then records
		// reason id 1.
		assertTrue(EventDistributionPoint.wasRequestSuccesful(edp.closeAlarm("1", "checked")));
		assertNull(edp.getAlarmSessionId());
		// Looked up by the session id saved before the close, since the client no longer holds it.
		AlarmSession closed = edp.getCacheManager().getTableFor(AlarmSession.class).getFromKey(session);
		assertEquals(2, closed.getStatusId());
		assertEquals(1, closed.getReasonId());
		waitFor("the alarm to leave the tree", new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return root.getChildCount() == 0;
			}
		});
	}
}
