package uk.org.minerio.incidentfinder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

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
		// 172800 s is two days of history on camera 2.
		VideoServerProcess server = new VideoServerProcess(2, "vs.history=172800");
		try {
			IncidentFinder finder = new IncidentFinder(Hosts.fromString(server.host()), HttpManager.getInstance());
			// Bit 1 of the mask selects camera 2, the only channel the frames may carry.
			finder.setCameraMask(0x2);
			final List<IncidentImage> found = new ArrayList<IncidentImage>();
			final List<String> periodErrors = new ArrayList<String>();
			final List<Calendar> starts = new ArrayList<Calendar>();
			final CountDownLatch complete = new CountDownLatch(1);
			// Taken before the search so that before − 172800 gives when the recording starts.
			long before = System.currentTimeMillis();

			finder.find(new IncidentObserver() {
				public void incidentSearchStarting() {
				}

				public void incidentSearchComplete() {
					complete.countDown();
				}

				// Lists are plain ArrayLists that are filled from the finder's callbacks. The
				// latch's countDown and await make them safe to read after completion.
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
			long earliest = before / 1000 - 172800;
			long first = starts.get(0).getTimeInMillis() / 1000;
			// 60 s allows for the time between starting the server and starting the search.
			assertTrue(Math.abs(first - earliest) < 60, "search from " + first + ", recording from " + earliest);
			assertEquals(12, found.get(0).timestamp.get(Calendar.HOUR_OF_DAY));
			for (IncidentImage image : found) {
				assertEquals(2, image.channel, "camera of the frame");
				assertFalse(image.timestamp.getTimeInMillis() > System.currentTimeMillis());
			}
		} finally {
			server.close();
		}
	}
}
