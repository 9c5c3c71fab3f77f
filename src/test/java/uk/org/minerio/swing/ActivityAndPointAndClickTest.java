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
import uk.org.minerio.awt.EventDBList;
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
				// fullResults may be null; the latch counts down either way, so the wait still
				// ends.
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
		// The bit index is the camera minus one: camera 2 is bit 1, the 2 at the end of cammask
		// below.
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
			// Start times are in seconds; one extra second past end allows for the rounding of end
			// / 1000.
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
		// searchFinished must come exactly once, with an empty list rather than null.
		assertEquals(1, finished.size());
		assertTrue(finished.get(0).isEmpty(), String.valueOf(finished.get(0)));
	}

	@Test
	void getPreviousAndGetNextOfTheEventBeansListTheEventsBeforeAndAfterThePageShown() throws Exception {
		EventDBControlSupport events = new EventDBControlSupport(new EventDBList());
		events.setDefaultNumberOfAlarms(10);
		events.setControlSet(controlSet); // the newest events, as the bean lists them
		List<EventDBEvent> newest = page(events);
		// Each call pages from the page listed before it: next follows previous, not newest.
		List<EventDBEvent> previous = get(events, -10);
		List<EventDBEvent> next = get(events, 10);
		assertEquals(10, previous.size());
		// each page is asked from the second of the event it pages from, which may so come again
		assertTrue(start(previous, -1) <= start(newest, 0) && start(previous, 0) < start(newest, 0), previous + " before " + newest);
		assertTrue(start(next, 0) >= start(previous, -1) && start(next, -1) > start(previous, -1), next + " after " + previous);

		// a search over a range, after Refresh has listed the newest events backward, pages within the range
		events.refresh();
		page(events);
		// In seconds: four minutes ending ten minutes ago; searchFor takes milliseconds.
		long end = System.currentTimeMillis() / 1000 - 600, begin = end - 240;
		events.searchFor("", 0xF, begin * 1000, end * 1000);
		List<EventDBEvent> first = page(events);
		List<EventDBEvent> later = get(events, 10);
		List<EventDBEvent> back = get(events, -10);
		assertEquals(10, first.size());
		// The first page must start within the first minute of the range.
		assertTrue(start(first, 0) >= begin && start(first, 0) < begin + 60, "first page " + first);
		assertTrue(start(later, 0) >= start(first, -1) && start(later, -1) <= end, later + " after " + first);
		// Get Previous after Get Next must give back the same page.
		assertEquals(first.toString(), back.toString());
	}

	/** The events of the search running, once it has ended, in ascending start. */
	private static List<EventDBEvent> page(EventDBControlSupport events) throws InterruptedException {
		// join waits for the search thread to end; the results are copied before returning.
		events.getSearchThread().join();
		return new ArrayList<EventDBEvent>(events.getSearchThread().getCurrentResults());
	}

	/** Get Previous (a negative count) or Get Next of the support, as the bean's popup asks; the page it lists. */
	private static List<EventDBEvent> get(EventDBControlSupport events, int count) throws InterruptedException {
		if (count < 0) {
			events.getPreviousAlarms(-count);
		} else {
			events.getNextAlarms(count);
		}
		return page(events);
	}

	/** The start of the event at index i of the page, or from its end if i is negative. */
	private static long start(List<EventDBEvent> page, int i) {
		// A negative i counts from the end: -1 is the last event.
		return page.get(i < 0 ? page.size() + i : i).getJulianStartTime();
	}

	@Test
	void clickOnTheLiveImageAimsTheCameraAtThatPoint() throws Exception {
		final PointAndClickTelemetry pact = new PointAndClickTelemetry(viewer);
		pact.setControlSet(controlSet);
		// The flag is static, so it is reset in finally.
		JViewer.telemetryEnabled = true;
		try {
			final JScrollPane[] pane = new JScrollPane[1];
			long end = System.currentTimeMillis() + 10000;
			// The scroll pane exists only once the connection has built the panel; polled for up
			// to 10 s.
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
				// An empty task: invokeAndWait returns only after the tasks queued before it have
				// run.
				public void run() {
				}
			});
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					// the viewer panels hand on the events of their scroll pane, which covers the image
					Component renderer = ViewerWindow.find((Container) pane[0].getViewport().getView(), uk.org.minerio.ui.swing.VolatileImageRenderer.class);
					// Half across and two fifths down, matching the 50 % and 40 % checked below.
					int x = renderer.getWidth() / 2, y = renderer.getHeight() * 2 / 5;
					java.awt.Point p = SwingUtilities.convertPoint(renderer, x, y, pane[0]);
					long now = System.currentTimeMillis();
					for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED}) {
						// Press and release go to the scroll pane, at the point converted into its
						// coordinates.
						pane[0].dispatchEvent(new MouseEvent(pane[0], id, now, InputEvent.BUTTON1_MASK, p.x, p.y, 1, false, MouseEvent.BUTTON1));
					}
				}
			});
			String logged = server.awaitLog("TELEMETRY", 10000);
			assertNotNull(logged, "no telemetry datagram");
			// camera 2 aimed at 50 % across and 40 % down (integer percentages of the renderer)
			java.util.regex.Matcher m = java.util.regex.Pattern.compile(": \\*202\\*82(\\d\\d)(\\d\\d)$").matcher(logged);
			assertTrue(m.find(), logged);
			// A tolerance of 1 allows for rounding to whole percentages.
			assertTrue(Math.abs(Integer.parseInt(m.group(1)) - 50) <= 1 && Math.abs(Integer.parseInt(m.group(2)) - 40) <= 1, logged);
		} finally {
			JViewer.telemetryEnabled = false;
			pact.close();
		}
	}
}
