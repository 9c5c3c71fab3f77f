/*
 * Both tests drive a real viewer window. The first starts a video server process with analytics
 * enabled, shows camera 1 live, attaches an AnalyticsDisplay, and then every 500 ms captures the
 * renderer's screen area, counting pure cyan pixels until there are at least 20 or 30 s have
 * passed. The second passes one PRESENTATION comment straight to the display and counts the
 * analytics objects the viewer then holds.
 */
package uk.org.minerio.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import uk.org.minerio.control.Hosts;
import uk.org.minerio.control.Layout;
import uk.org.minerio.event.CommentEvent;
import uk.org.minerio.stubs.VideoServerProcess;
import uk.org.minerio.stubs.ViewerWindow;
import uk.org.minerio.swing.analytics.AnalyticsDisplay;
import uk.org.minerio.ui.swing.VolatileImageRenderer;

/**
 * The analytics overlay of a live camera whose frames carry PRESENTATION lines: the object's rect
 * is drawn on the pane in its colour (cyan), over the picture; a tripwire and a trigger whose
 * target has the tripwire's id are stored as two shapes.
 */
@Timeout(120)
class AnalyticsOverlayTest {

	@Test
	void theRectOfAPresentationIsDrawnOnThePane() throws Exception {
		try (VideoServerProcess server = new VideoServerProcess(1, "vs.analytics=1"); ViewerWindow window = new ViewerWindow(640, 480)) {
			final JViewer viewer = window.viewer;
			viewer.getLayoutPlugin().setLayout(Layout.SINGLE);
			assertTrue(window.show(server, 1, 1).isRight());
			viewer.live();
			new AnalyticsDisplay().setControlSet(window.controlSet()); // as the program's start does

			Robot robot = new Robot();
			int cyan = 0;
			long end = System.currentTimeMillis() + 30000;
			while (cyan < 20 && System.currentTimeMillis() < end) {
				Thread.sleep(500);
				final Rectangle[] area = new Rectangle[1];
				// The renderer's bounds are read on the event thread, and the one-element array
				// carries the result back to the test thread.
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						Component c = ViewerWindow.find(viewer, VolatileImageRenderer.class);
						if (c != null && c.isShowing()) {
							Point p = c.getLocationOnScreen();
							area[0] = new Rectangle(p.x, p.y, c.getWidth(), c.getHeight());
						}
					}
				});
				// The capture is skipped while the renderer is not yet showing or has no size,
				// because a screen capture needs a positive width and height.
				if (area[0] == null || area[0].isEmpty()) {
					continue;
				}
				BufferedImage shot = robot.createScreenCapture(area[0]);
				// The count restarts for each shot, so it reflects only the latest capture.
				cyan = 0;
				for (int y = 0; y < shot.getHeight(); y++) {
					for (int x = 0; x < shot.getWidth(); x++) {
						// Masking off the alpha byte leaves only exact 0x00FFFF pixels counted.
						if ((shot.getRGB(x, y) & 0xFFFFFF) == 0x00FFFF) {
							cyan++;
						}
					}
				}
			}
			assertTrue(cyan >= 20, cyan + " cyan pixels on the pane");
		}
	}

	@Test
	void aTriggerWhoseTargetHasTheTripwiresIdKeepsTheLineAndTheArrow() throws Exception {
		try (ViewerWindow window = new ViewerWindow(320, 240)) {
			AnalyticsDisplay display = new AnalyticsDisplay();
			display.setControlSet(window.controlSet());
			String presentation = "PRESENTATION: <presentation><tripwire region=\"2\" id=\"2\" bounds=\"50,10,50,90\">"
					+ "<trigger direction=\"in\"><target id=\"2\" intersect=\"50,50\"/></trigger></tripwire></presentation>\r\n";
			display.processCommentEvent(new CommentEvent(this, presentation, Hosts.fromString("127.0.0.1:80")));
			// Two IDs are expected: one for the tripwire and one for the trigger.
			assertEquals(2, window.viewer.getAnalyticsObjects().getIDs().size());
		}
	}
}
