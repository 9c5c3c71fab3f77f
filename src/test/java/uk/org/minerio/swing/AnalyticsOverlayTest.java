package uk.org.minerio.swing;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import uk.org.minerio.control.ControlSet;
import uk.org.minerio.control.Hosts;
import uk.org.minerio.control.ImageSources;
import uk.org.minerio.control.Layout;
import uk.org.minerio.stubs.VideoServerProcess;
import uk.org.minerio.swing.analytics.AnalyticsDisplay;
import uk.org.minerio.ui.swing.VolatileImageRenderer;

/**
 * The analytics overlay of a live camera whose frames carry PRESENTATION lines: the object's rect
 * is drawn on the pane in its colour (cyan), over the picture.
 */
@Timeout(120)
class AnalyticsOverlayTest {

	@Test
	void theRectOfAPresentationIsDrawnOnThePane() throws Exception {
		try (VideoServerProcess server = new VideoServerProcess(1, "vs.analytics=1")) {
			final JViewer viewer = new JViewer();
			final JFrame frame = new JFrame();
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					frame.add(viewer);
					frame.setBounds(0, 0, 640, 480);
					frame.setVisible(true);
				}
			});
			try {
				viewer.getLayoutPlugin().setLayout(Layout.SINGLE);
				assertTrue(viewer.addConnection(ImageSources.fromHostProtocolAndCamera(Hosts.fromString(server.host()), viewer.getProtocol(), 1), 1).isRight());
				viewer.live();
				ControlSet controlSet = new ControlSet();
				controlSet.setViewerControl(viewer);
				new AnalyticsDisplay().setControlSet(controlSet); // as the program's start does

				Robot robot = new Robot();
				int cyan = 0;
				long end = System.currentTimeMillis() + 30000;
				while (cyan < 20 && System.currentTimeMillis() < end) {
					Thread.sleep(500);
					final Rectangle[] area = new Rectangle[1];
					SwingUtilities.invokeAndWait(new Runnable() {
						public void run() {
							Component c = ActivityAndPointAndClickTest.find(viewer, VolatileImageRenderer.class);
							if (c != null && c.isShowing()) {
								Point p = c.getLocationOnScreen();
								area[0] = new Rectangle(p.x, p.y, c.getWidth(), c.getHeight());
							}
						}
					});
					if (area[0] == null || area[0].isEmpty()) {
						continue;
					}
					BufferedImage shot = robot.createScreenCapture(area[0]);
					cyan = 0;
					for (int y = 0; y < shot.getHeight(); y++) {
						for (int x = 0; x < shot.getWidth(); x++) {
							if ((shot.getRGB(x, y) & 0xFFFFFF) == 0x00FFFF) {
								cyan++;
							}
						}
					}
				}
				assertTrue(cyan >= 20, cyan + " cyan pixels on the pane");
			} finally {
				viewer.stop();
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						frame.dispose();
					}
				});
			}
		}
	}
}
