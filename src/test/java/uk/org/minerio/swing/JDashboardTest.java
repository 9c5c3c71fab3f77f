package uk.org.minerio.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import uk.org.minerio.control.ControlSet;
import uk.org.minerio.control.Hosts;
import uk.org.minerio.control.ImageSources;
import uk.org.minerio.stubs.VideoServerProcess;
import uk.org.minerio.util.SpeedUnits;

/**
 * The dashboard's GPS window shows the speed of a GPS camera's images, which comes in knots, in
 * the units chosen for the dashboard, as its speed dial does.
 */
@Timeout(120)
class JDashboardTest {

	@Test
	void gpsWindowShowsTheSpeedInTheChosenUnits() throws Exception {
		try (VideoServerProcess server = new VideoServerProcess(1)) {
			final JViewer[] viewer = new JViewer[1];
			// The viewer is built on the event thread.
			SwingUtilities.invokeAndWait(() -> viewer[0] = new JViewer());
			ControlSet controlSet = new ControlSet();
			controlSet.setViewerControl(viewer[0]);
			final JDashboard dashboard = new JDashboard(controlSet, null);
			Properties properties = new Properties();
			properties.setProperty("DashDashSpeedUnits", SpeedUnits.KILOMETRE_SPEED_STRING);
			dashboard.setProperties(properties);
			dashboard.setControlSet(controlSet);
			// heard after the dashboard: the comment's speed and what the GPS window then shows
			final BlockingQueue<String[]> shown = new LinkedBlockingQueue<String[]>();
			viewer[0].addCommentListener(ce -> {
				if (ce.getSpeed() != null) {
					// offer never blocks on this unbounded queue.
					shown.offer(new String[] {ce.getSpeed(), dashboard.speedLabel.getText()});
				}
			});
			assertTrue(viewer[0].addConnection(ImageSources.fromHostProtocolAndCamera(
					Hosts.fromString(server.host()), viewer[0].getProtocol(), 1), 1).isRight());
			viewer[0].live();
			// Blocks until the first comment carrying a speed; the class timeout bounds the wait.
			String[] speed = shown.take();
			// knots to km/h, rounded as the dial rounds
			assertEquals((int) ((Double.parseDouble(speed[0]) + 0.5) * 1.852) + " " + SpeedUnits.KILOMETRE_SPEED_STRING, speed[1]);
			viewer[0].stop();
		}
	}
}
