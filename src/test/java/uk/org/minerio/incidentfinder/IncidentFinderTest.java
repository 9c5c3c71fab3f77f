/*
 * Runs IncidentFinder against a VideoServerProcess with two days of history and checks the
 * reported frames: camera, period bounds and start time. A second test drives IncidentFinderPanel
 * with double clicks against a finder whose searches are only recorded, and checks that Refresh
 * repeats the search of the last zoom level. Callbacks from the search arrive on another thread; a
 * latch hands completion back to the test thread.
 */
package uk.org.minerio.incidentfinder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import javax.swing.JButton;

import uk.org.minerio.control.Camera;
import uk.org.minerio.control.Host;
import uk.org.minerio.control.Hosts;
import uk.org.minerio.stubs.VideoServerProcess;
import uk.org.minerio.swing.HttpManager;

/**
 * Incident Finder against the video server stand-in: from the earliest unprotected recording it
 * replays one frame per period up to now, and every frame it reports lies in its period.
 */
@Timeout(120)
class IncidentFinderTest {

	@Test
	void findsOneFramePerDayFromTheEarliestRecordingOn() throws Exception {
		// vs.history=172800 gives the server 172800 seconds, two days, of recording.
		VideoServerProcess server = new VideoServerProcess(2, "vs.history=172800");
		try {
			IncidentFinder finder = new IncidentFinder(Hosts.fromString(server.host()), HttpManager.getInstance());
			// Bit 1 of the mask is camera 2, the only channel the frames may carry below.
			finder.setCameraMask(0x2);
			final List<IncidentImage> found = new ArrayList<IncidentImage>();
			final List<String> periodErrors = new ArrayList<String>();
			final List<Calendar> starts = new ArrayList<Calendar>();
			final CountDownLatch complete = new CountDownLatch(1);
			long before = System.currentTimeMillis();

			finder.find(new IncidentObserver() {
				public void incidentSearchStarting() {
				}

				public void incidentSearchComplete() {
					complete.countDown();
				}

				// Synchronized because the search calls back on its own thread while the test
				// thread reads these lists after the latch.
				public synchronized void newImagesAvailable(List<IncidentImage> images, Calendar start, Calendar end) {
					starts.add(start);
					for (IncidentImage image : images) {
						if (image.timestamp.before(start) || image.timestamp.after(end)) {
							periodErrors.add(image.timestamp.getTime() + " outside " + start.getTime() + " - " + end.getTime());
						}
						found.add(image);
					}
				}
			});

			assertTrue(complete.await(60, TimeUnit.SECONDS), "search did not complete");
			assertTrue(periodErrors.isEmpty(), periodErrors.toString());
			// two days of recording: from the first frame to the next midday, then midday to midday, then
			// to now; each period gives the frame at its end
			assertTrue(found.size() >= 3, "frames found: " + found.size());
			// The earliest recording, in seconds, is two days before the test began; the first
			// period must start within a minute of it.
			long earliest = before / 1000 - 172800;
			long first = starts.get(0).getTimeInMillis() / 1000;
			assertTrue(Math.abs(first - earliest) < 60, "search from " + first + ", recording from " + earliest);
			// The first frame ends the first period, which runs to the next midday, so it is
			// stamped at hour 12.
			assertEquals(12, found.get(0).timestamp.get(Calendar.HOUR_OF_DAY));
			for (IncidentImage image : found) {
				assertEquals(2, image.channel, "camera of the frame");
				assertFalse(image.timestamp.getTimeInMillis() > System.currentTimeMillis());
			}
		} finally {
			server.close();
		}
	}

	@Test
	void refreshAfterChoosingAThirtySecondImageSearchesTheFiveMinutesZoomedInto() throws Exception {
		// Port 1 and an empty camera list give a host with nothing to contact; the overrides below
		// make sure no search really runs.
		Host host = Hosts.fromString("127.0.0.1:1");
		host.getHostData().setCameras(new Camera[0]);
		final BlockingQueue<Calendar> searched = new LinkedBlockingQueue<Calendar>();
		// Every search with a time range records its start, so the test can compare what Refresh
		// asks for with the last zoom.
		IncidentFinder finder = new IncidentFinder(host, HttpManager.getInstance()) {
			public synchronized void find(IncidentObserver observer) {
			}

			public synchronized void find(Calendar startTime, Calendar endTime, int periodLength, IncidentObserver observer) {
				searched.add(startTime);
			}
		};
		IncidentFinderPanel panel = new IncidentFinderPanel();
		panel.setIncidentFinder(finder);
		// day, hour and five minutes zoom in; the fourth double click, at thirty seconds, picks the image
		Calendar fiveMinutes = null;
		for (int i = 0; i < 4; i++) {
			Calendar start = Calendar.getInstance();
			start.add(Calendar.HOUR, -i);
			IncidentImagePanel image = new IncidentImagePanel(new IncidentImage(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB), start, 1), start, start);
			// A released left-button event with click count 2 is taken as a double click on the
			// image panel.
			panel.mouseReleased(new MouseEvent(image, MouseEvent.MOUSE_RELEASED, 0, 0, 1, 1, 2, false, MouseEvent.BUTTON1));
			if (i < 3) {
				// Only the first three double clicks zoom and start a search; the last start
				// polled is the five-minute range.
				fiveMinutes = searched.poll(10, TimeUnit.SECONDS);
			}
		}
		// the Refresh button, in the panel at the foot
		((JButton) ((Container) ((Container) panel.getComponent(1)).getComponent(0)).getComponent(0)).doClick();
		// Calendar.equals compares the time and the calendar settings, so Refresh must reuse the
		// same start.
		assertEquals(fiveMinutes, searched.poll(10, TimeUnit.SECONDS));
	}
}
