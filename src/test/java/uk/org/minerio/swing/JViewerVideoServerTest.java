/*
 * Runs one four-camera VideoServerProcess and one viewer window in a quad layout for every test. A
 * comment listener keeps the latest comment per camera number. The live and playback tests poll
 * that map to see which cameras have delivered a frame stamped at or after a given time. The event
 * search, relay and telemetry tests work through the same viewer and check the server's log,
 * HostData or the viewer's answer. Because the viewer is shared, each test sets the mode it needs
 * before checking.
 */
package uk.org.minerio.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import uk.org.minerio.control.BitMask;
import uk.org.minerio.control.Camera;
import uk.org.minerio.control.ControlSet;
import uk.org.minerio.control.EventDBEvent;
import uk.org.minerio.control.EventQueryParams;
import uk.org.minerio.control.Host;
import uk.org.minerio.control.HostData;
import uk.org.minerio.control.Hosts;
import uk.org.minerio.control.Layout;
import uk.org.minerio.event.CommentEvent;
import uk.org.minerio.event.CommentListener;
import uk.org.minerio.stubs.VideoServerProcess;
import uk.org.minerio.stubs.ViewerWindow;

/**
 * The viewer's jobs against the video server stand-in: live video in a quad layout, playback from
 * a chosen time, the event search for chosen cameras and times, and the relays.
 */
@Timeout(120)
class JViewerVideoServerTest {

	/**
	 * Set once in start and shared by every test.
	 */
	private static VideoServerProcess server;
	private static JViewer viewer;
	private static ViewerWindow window;
	private static Host host;
	/** camera number -> last frame's comment */
	private static final Map<String, CommentEvent> comments = new ConcurrentHashMap<String, CommentEvent>();

	@BeforeAll
	static void start() throws Exception {
		server = new VideoServerProcess(4);
		host = Hosts.fromString(server.host());
		window = new ViewerWindow(640, 480);
		viewer = window.viewer;
		viewer.addCommentListener(new CommentListener() {
			public void processCommentEvent(CommentEvent ce) {
				// Keyed by getNumber, so a later frame from a camera replaces that camera's
				// earlier comment.
				comments.put(ce.getNumber(), ce);
			}
		});
		viewer.getLayoutPlugin().setLayout(Layout.QUAD);
		for (int camera = 1; camera <= 4; camera++) {
			// All four cameras must connect before any test runs.
			assertTrue(window.show(server, camera, camera).isRight());
		}
	}

	@AfterAll
	static void stop() throws Exception {
		window.close();
		server.close();
	}

	/**
	 * Polls every 100 ms until all four cameras have a comment stamped at or after notBefore, or
	 * until the time runs out. It returns the cameras seen, sorted by the TreeSet. The time is
	 * iterated, so a comment without a time adds nothing.
	 */
	private static Set<String> camerasSeenWithin(long millis, long notBefore) throws InterruptedException {
		Set<String> seen = new TreeSet<String>();
		long end = System.currentTimeMillis() + millis;
		while (seen.size() < 4 && System.currentTimeMillis() < end) {
			Thread.sleep(100);
			for (Map.Entry<String, CommentEvent> e : comments.entrySet()) {
				for (long t : e.getValue().getJulianTimeAsLong()) {
					if (t >= notBefore) {
						seen.add(e.getKey());
					}
				}
			}
		}
		return seen;
	}

	@Test
	void liveQuadShowsEveryCameraOfTheServer() throws Exception {
		Camera[] cameras = viewer.getCameras();
		assertNotNull(cameras);
		assertEquals(4, cameras.length);
		assertEquals("Camera 3", cameras[2].getTitle());

		comments.clear();
		// Two seconds of slack still count frames stamped just before live starts.
		long now = System.currentTimeMillis() - 2000;
		viewer.live();
		assertEquals(State.LIVE, viewer.getState());
		assertEquals("[1, 2, 3, 4]", camerasSeenWithin(20000, now).toString());
	}

	@Test
	void playbackStartsAtTheChosenTime() throws Exception {
		// One hour back, in seconds. Frame times come in milliseconds, hence the multiplications
		// by 1000 below.
		long asked = System.currentTimeMillis() / 1000 - 3600;
		viewer.setJulianTime(asked);
		comments.clear();
		viewer.play();
		assertEquals(State.PLAY, viewer.getState());
		assertEquals("[1, 2, 3, 4]", camerasSeenWithin(20000, asked * 1000).toString());
		for (CommentEvent c : comments.values()) {
			long shown = c.getJulianTimeAsLong().some();
			// Each frame must fall in the minute that starts at the asked time. For asked = 1000
			// s, that means 1,000,000 ms up to 1,059,999 ms.
			assertTrue(shown >= asked * 1000 && shown < asked * 1000 + 60000, "frame at " + shown + " for " + asked);
		}
	}

	@Test
	void eventSearchListsTheChosenCamerasInTheChosenTime() throws Exception {
		long end = System.currentTimeMillis() / 1000;
		long start = end - 600;
		EventQueryParams params = new EventQueryParams(-30);
		// Camera c is bit c - 1, so setting bits 1 and 2 picks cameras 2 and 3.
		BitMask cameras = new BitMask(64);
		cameras.set(1); // camera 2
		cameras.set(2); // camera 3
		params.setCammask(cameras);
		params.setStartTime(start * 1000);
		params.setEndTime(end * 1000);
		params.setListlength(30); // forward from the start, as the event filter panel sends a search with a start
		EventDBEvent[] events = viewer.getEventDBEntries(params);
		assertNotNull(events);
		// the stand-in raises an event per camera every minute
		assertTrue(events.length >= 18 && events.length <= 22, events.length + " events");
		Set<Integer> seen = new TreeSet<Integer>();
		for (EventDBEvent e : events) {
			seen.add(e.getCamera());
			assertTrue(e.getJulianStartTime() >= start && e.getJulianStartTime() <= end, "event at " + e.getJulianStartTime());
			assertTrue(e.isVideoAvailable());
			// The alarm name ends with the camera number, which ties each event to its camera.
			assertTrue(e.getAlarm().endsWith(String.valueOf(e.getCamera())), e.getAlarm());
		}
		assertEquals("[2, 3]", seen.toString());
	}

	@Test
	void relayIsClosedAndOpenedOnTheServer() throws Exception {
		HostData hostData = HostData.getHostData(host);
		viewer.setRelayClosed(2);
		// The server logs the resulting mask, and waitFor then checks that HostData reports the
		// same value.
		assertNotNull(server.awaitLog("RELAY relay_close 2 -> closed mask 2", 10000));
		waitFor(hostData, 2L);
		viewer.setRelayOpen(2);
		assertNotNull(server.awaitLog("RELAY relay_open 2 -> closed mask 0", 10000));
		waitFor(hostData, 0L);
	}

	@Test
	void panCommandReachesTheTelemetryPortTheServerNamed() throws Exception {
		ControlSet controlSet = window.controlSet();
		CombinationViewer.InnerTelemetryControl telemetry = new CombinationViewer.InnerTelemetryControl();
		telemetry.setControlSet(controlSet);
		telemetry.moveNorth();
		String logged = server.awaitLog("TELEMETRY", 10000);
		assertNotNull(logged, "no telemetry datagram on port " + viewer.getTelemetryPort());
		// The viewer's telemetry port must be the one after the server's port.
		assertEquals(server.port + 1, viewer.getTelemetryPort());
	}

	/**
	 * Polls every 20 ms for up to ten seconds and then asserts, so a timeout fails showing the
	 * actual value.
	 */
	private static void waitFor(HostData hostData, long closed) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (hostData.getClosedRelays() != closed && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertEquals(closed, hostData.getClosedRelays());
	}
}
