package uk.org.minerio.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import fj.data.Option;
import uk.org.minerio.control.ACTMask;
import uk.org.minerio.control.ActivityDBControlSupport;
import uk.org.minerio.control.ActivityQueryParams;
import uk.org.minerio.control.BitMask;
import uk.org.minerio.control.ControlSet;
import uk.org.minerio.control.EventDBControlSupport;
import uk.org.minerio.control.EventDBEvent;
import uk.org.minerio.control.EventQueryParams;
import uk.org.minerio.control.Layout;
import uk.org.minerio.event.SearchEventListener;
import uk.org.minerio.stubs.VideoServerProcess;
import uk.org.minerio.stubs.ViewerWindow;

/**
 * The activity-region and event searches of the Events tab and point-and-click telemetry, against the video
 * server stand-in with one live camera in a single layout.
 */
@Timeout(120)
class ActivityAndPointAndClickTest {

	private static VideoServerProcess server;
	private static ViewerWindow window;
	private static JViewer viewer;
	private static ControlSet controlSet;

	@BeforeAll
	static void start() throws Exception {
		server = new VideoServerProcess(4);
		window = new ViewerWindow(640, 480);
		viewer = window.viewer;
		viewer.getLayoutPlugin().setLayout(Layout.SINGLE);
		assertTrue(window.show(server, 2, 1).isRight());
		viewer.live();
		controlSet = window.controlSet();
	}

	@AfterAll
	static void stop() throws Exception {
		window.close();
		server.close();
	}

	@Test
	void activitySearchSendsTheRegionsOfTheChosenCamerasAndListsWhatTheServerFound() throws Exception {
		JEventDBTable table = new JEventDBTable(Option.none(), false, false);
		ActivityDBControlSupport activity = table.getActivityDBControlSupport();
		activity.setControlSet(controlSet);
		final List<EventDBEvent> found = new ArrayList<EventDBEvent>();
		final CountDownLatch finished = new CountDownLatch(1);
		activity.addSearchEventListener(new SearchEventListener() {
			public void searchStarted() {
			}

			public void searchUpdateAvailable(List<EventDBEvent> intermediateResults) {
			}

			public void searchFinished(List<EventDBEvent> fullResults) {
				if (fullResults != null) {
					found.addAll(fullResults);
				}
				finished.countDown();
			}
		});

		ActivityQueryParams params = activity.getActivityQueryParams();
		long end = System.currentTimeMillis();
		long start = end - 3600 * 1000L;
		params.setStartTime(start);
		params.setEndTime(end);
		params.setForward();
		params.getCamMask().set(2 - 1);
		BitMask region = new BitMask(256);
		region.set(0, 8); // the first eight cells of the top row
		params.getACTMasks().add(new ACTMask(2, region, true));
		params.setDwellTime(7);
		activity.filter();

		assertTrue(finished.await(30, TimeUnit.SECONDS), "search did not finish");
		String request = server.awaitLog("/activity.cgi", 10000);
		assertNotNull(request);
		// one 16-bit word per row of the 16 x 16 grid; bit 0 is the low bit of the first word
		assertTrue(request.contains("&cammask=0000000000000002&actmask=cam2,00ff,0000,0000,0000,0000,0000,0000,0000,"
				+ "0000,0000,0000,0000,0000,0000,0000,0000&dwell=7&state=on"), request);
		assertFalse(found.isEmpty(), "no activity found");
		for (EventDBEvent e : found) {
			assertEquals(2, e.getCamera());
			assertEquals("Activity 2", e.getAlarm().trim());
			assertTrue(e.getJulianStartTime() >= start / 1000 && e.getJulianStartTime() <= end / 1000 + 1, "outside the window: " + e.getJulianStartTime());
		}
	}

	@Test
	void eventSearchOverARangeWithNoEventsEndsWithNoResults() throws Exception {
		EventDBControlSupport events = new JEventDBTable(Option.none(), false, false).getEventDBControlSupport();
		events.setControlSet(controlSet, false);
		final List<List<EventDBEvent>> finished = new ArrayList<List<EventDBEvent>>();
		final CountDownLatch done = new CountDownLatch(1);
		events.addSearchEventListener(new SearchEventListener() {
			public void searchStarted() {
			}

			public void searchUpdateAvailable(List<EventDBEvent> intermediateResults) {
			}

			public void searchFinished(List<EventDBEvent> fullResults) {
				finished.add(fullResults);
				done.countDown();
			}
		});
		// seconds 0-10 of a minute: the stand-in's camera 2 events start at second 14 of each minute
		long minute = (System.currentTimeMillis() / 60000 - 5) * 60000;
		EventQueryParams params = events.getEventQueryParams();
		params.setStartTime(minute);
		params.setEndTime(minute + 10000);
		params.setForward();
		params.getCammask().set(2 - 1);
		events.startSearching();

		assertTrue(done.await(20, TimeUnit.SECONDS), "search did not finish");
		assertNotNull(server.awaitLog("/events.cgi", 10000));
		assertEquals(1, finished.size());
		assertTrue(finished.get(0).isEmpty(), String.valueOf(finished.get(0)));
	}

	@Test
	void clickOnTheLiveImageAimsTheCameraAtThatPoint() throws Exception {
		final PointAndClickTelemetry pact = new PointAndClickTelemetry(viewer);
		pact.setControlSet(controlSet);
		JViewer.telemetryEnabled = true;
		try {
			final JScrollPane[] pane = new JScrollPane[1];
			long end = System.currentTimeMillis() + 10000;
			while (pane[0] == null && System.currentTimeMillis() < end) {
				Thread.sleep(100);
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						pane[0] = ViewerWindow.find(viewer, JScrollPane.class);
					}
				});
			}
			assertNotNull(pane[0]);
			// the panel's listeners are attached on the event thread
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
				}
			});
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					// the viewer panels hand on the events of their scroll pane, which covers the image
					Component renderer = ViewerWindow.find((Container) pane[0].getViewport().getView(), uk.org.minerio.ui.swing.VolatileImageRenderer.class);
					int x = renderer.getWidth() / 2, y = renderer.getHeight() * 2 / 5;
					java.awt.Point p = SwingUtilities.convertPoint(renderer, x, y, pane[0]);
					long now = System.currentTimeMillis();
					for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED}) {
						pane[0].dispatchEvent(new MouseEvent(pane[0], id, now, InputEvent.BUTTON1_MASK, p.x, p.y, 1, false, MouseEvent.BUTTON1));
					}
				}
			});
			String logged = server.awaitLog("TELEMETRY", 10000);
			assertNotNull(logged, "no telemetry datagram");
			// camera 2 aimed at 50 % across and 40 % down (integer percentages of the renderer)
			java.util.regex.Matcher m = java.util.regex.Pattern.compile(": \\*202\\*82(\\d\\d)(\\d\\d)$").matcher(logged);
			assertTrue(m.find(), logged);
			assertTrue(Math.abs(Integer.parseInt(m.group(1)) - 50) <= 1 && Math.abs(Integer.parseInt(m.group(2)) - 40) <= 1, logged);
		} finally {
			JViewer.telemetryEnabled = false;
			pact.close();
		}
	}
}
