/*
 * Starts a two-camera server with vs.noRtc=1, whose clock reads near zero, and connects a viewer
 * to camera 1. It then waits for the server to log that its clock was set. The test reads
 * current_julian back and requires it to lie between the time taken just before connecting and one
 * second after the check, and the viewer must list both cameras. The viewer is stopped and the
 * server closed in finally, even when a check fails.
 */
package uk.org.minerio.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import uk.org.minerio.control.Host;
import uk.org.minerio.control.Hosts;
import uk.org.minerio.control.ImageSources;
import uk.org.minerio.stubs.VideoServerProcess;

/**
 * Set the server clock: connecting to a server that has no real-time clock and whose clock was
 * never set (older firmware that knows only single variable requests) sets its clock to now.
 */
@Timeout(60)
class ServerClockTest {

	@Test
	void connectingSetsTheClockOfAServerWithoutRealTimeClock() throws Exception {
		VideoServerProcess server = new VideoServerProcess(2, "vs.noRtc=1");
		JViewer viewer = null;
		try {
			// A reading under 60 seconds shows the clock starts at the epoch, not at the present.
			assertTrue(readClock(server) < 60, "stand-in clock starts at the epoch");
			Host host = Hosts.fromString(server.host());
			viewer = new JViewer();
			long before = System.currentTimeMillis() / 1000;
			assertTrue(viewer.addConnection(ImageSources.fromHostProtocolAndCamera(host, viewer.getProtocol(), 1), 1).isRight());
			assertNotNull(server.awaitLog("CLOCK set to", 10000), "no submit.frm?current_julian= reached the stand-in");
			long clock = readClock(server);
			assertTrue(clock >= before && clock <= System.currentTimeMillis() / 1000 + 1, "stand-in clock " + clock + ", now " + before);
			assertEquals(2, viewer.getCameras().length);
		} finally {
			if (viewer != null) {
				viewer.stop();
			}
			server.close();
		}
	}

	/**
	 * Fetches current_julian from variable.cgi and parses the trimmed first line as seconds.
	 */
	private static long readClock(VideoServerProcess server) throws Exception {
		BufferedReader in = new BufferedReader(new InputStreamReader(
				new URL(server.url("variable.cgi?variable=current_julian")).openStream(), StandardCharsets.UTF_8));
		try {
			return Long.parseLong(in.readLine().trim());
		} finally {
			in.close();
		}
	}
}
