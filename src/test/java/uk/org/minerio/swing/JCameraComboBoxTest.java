package uk.org.minerio.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import uk.org.minerio.control.Camera;
import uk.org.minerio.control.ControlSet;
import uk.org.minerio.control.Hosts;

/**
 * The camera chooser: it lists the host's cameras, disconnected ones left out unless asked, and
 * follows the viewer's camera.
 */
@Timeout(10)
class JCameraComboBoxTest {

	private static final Camera[] CAMERAS = { new Camera("One", 1, true), new Camera("Two", 2, false), new Camera("Three", 3, true), new Camera("Four", 4, true) };

	@Test
	void followsTheHostsCamerasAndTheViewersCameraBeforeAViewerIsAttached() throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				JCameraComboBox box = new JCameraComboBox();
				box.setControlSet(new ControlSet());
				box.onHostChange(Hosts.fromString("127.0.0.1:80"), CAMERAS);
				assertEquals(3, box.getNumberOfCameras());
				// camera 2 is left out, so camera 3 is second in the list
				box.onCameraChange(3);
				assertEquals(3, box.getSelectedCameraNumber());
				// a host with no cameras leaves none selected
				box.onHostChange(Hosts.fromString("127.0.0.1:80"), null);
				assertEquals(0, box.getSelectedCameraNumber());
			}
		});
	}
}
