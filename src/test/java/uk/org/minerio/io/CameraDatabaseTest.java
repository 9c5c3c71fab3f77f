/*
 * Starts a video server process with three cameras, runs the SQLite task on its closediptv.sql
 * through an HttpManager, and checks the cameras that the task stores in the host's HostData.
 */
package uk.org.minerio.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import uk.org.minerio.control.Camera;
import uk.org.minerio.control.ConnectionFactories;
import uk.org.minerio.control.HostData;
import uk.org.minerio.control.Hosts;
import uk.org.minerio.stubs.VideoServerProcess;
import uk.org.minerio.swing.HttpManager;

/**
 * The camera list read from a server's SQL database (/sql/closediptv.sql), as JViewer reads it for
 * hosts set to SQL look-up.
 */
@Timeout(90)
class CameraDatabaseTest {

	@Test
	void camerasComeFromTheServerDatabase() throws Exception {
		// The server has three cameras, and the test expects the third (index 2) to come back not
		// enabled.
		VideoServerProcess server = new VideoServerProcess(3, "vs.deny=3");
		HttpManager manager = new HttpManager();
		try {
			HostData hostData = HostData.getHostData(Hosts.fromString(server.host()));
			// The task writes its result into hostData, which is read back only after the manager
			// reports that the task succeeded.
			SQLite task = new SQLite(ConnectionFactories.fromURL(new URL(server.url("sql/closediptv.sql"))), 10, hostData);
			assertTrue(manager.isSuccessful(Arrays.asList(task)));
			Camera[] cameras = hostData.getCameras();
			assertEquals(3, cameras.length);
			for (int c = 0; c < 3; c++) {
				assertEquals("Camera " + (c + 1), cameras[c].getTitle());
				assertEquals(c + 1, cameras[c].getChannel());
				assertEquals(Camera.TELEMETRY_STATUS_ENABLED_COAX, cameras[c].getTelemetryStatus());
				// Every camera's device address must be the host that the SQL was fetched from.
				assertEquals(server.host(), cameras[c].getDev_address());
			}
			assertTrue(cameras[0].isEnabled());
			assertFalse(cameras[2].isEnabled(), "a camera that is not connected");
		} finally {
			manager.stop();
			server.close();
		}
	}
}
