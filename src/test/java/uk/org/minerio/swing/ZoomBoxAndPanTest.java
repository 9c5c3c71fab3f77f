package uk.org.minerio.swing;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import uk.org.minerio.control.ControlSet;
import uk.org.minerio.control.Layout;
import uk.org.minerio.control.MineRioBooleanCallback;
import uk.org.minerio.stubs.VideoServerProcess;
import uk.org.minerio.stubs.ViewerWindow;
import uk.org.minerio.ui.swing.VolatileImageRenderer;

/**
 * The mouse gestures on a live pane, with the panes' camera drag and drop on as the program sets
 * it, driven by the real mouse (java.awt.Robot): a dragged box aims and zooms the camera, a drag
 * with shift held pans and tilts it and stops on release, and a drag on a zoomed image pans the
 * image.
 */
@Timeout(120)
class ZoomBoxAndPanTest {

	/**
	 * Shared by all tests. Robot moves the real pointer, so these tests need a display that
	 * nothing else is using.
	 */
	private static VideoServerProcess server;
	private static ViewerWindow window;
	private static JViewer viewer;
	private static ControlSet controlSet;
	private static Robot robot;

	@BeforeAll
	static void start() throws Exception {
		server = new VideoServerProcess(4);
		window = new ViewerWindow(640, 480);
		viewer = window.viewer;
		// Drag and drop on as the program sets it, so the gestures below must coexist with pane
		// dragging.
		viewer.setInternalDragAndDropEnabled(true);
		viewer.setDropEnabled(true);
		viewer.getLayoutPlugin().setLayout(Layout.SINGLE);
		assertTrue(window.show(server, 2, 1).isRight());
		viewer.live();
		controlSet = window.controlSet();
		robot = new Robot();
		// A 20 ms gap after each robot event, so the toolkit sees each move separately.
		robot.setAutoDelay(20);
	}

	@AfterAll
	static void stop() throws Exception {
		window.close();
		server.close();
	}

	@Test
	void draggingABoxOnTheLiveImageZoomsTheCameraToTheBox() throws Exception {
		PointAndClickTelemetry pact = new PointAndClickTelemetry(viewer);
		pact.setControlSet(controlSet);
		// telemetryEnabled is static and so global; each test resets it in finally.
		JViewer.telemetryEnabled = true;
		// The log size before the gesture, so only later lines are searched.
		int before = server.log().size();
		try {
			drag(renderer(), 0.25, 0.25, 0.75, 0.75);
			String logged = awaitTelemetry(before, "");
			assertNotNull(logged, "no telemetry datagram: the drag never reached the zoom box");
			// the box from a quarter to three quarters each way: centre 50 %, 50 %, width 50 %
			Matcher m = Pattern.compile(": \\*202\\*82(\\d\\d)(\\d\\d)\\*8300(\\d\\d)$").matcher(logged);
			// Each captured group must be within 2 of 50, allowing for pixel rounding.
			assertTrue(m.find(), logged);
			for (int g = 1; g <= 3; g++) {
				assertTrue(Math.abs(Integer.parseInt(m.group(g)) - 50) <= 2, logged);
			}
		} finally {
			JViewer.telemetryEnabled = false;
			pact.close();
		}
	}

	@Test
	void draggingWithShiftHeldPansTheCameraAndStopsItOnRelease() throws Exception {
		// Reports shift as always held, so every drag counts as a pan. setBoolean is ignored.
		PointAndClickTelemetry pact = new PointAndClickTelemetry(viewer, new MineRioBooleanCallback() {
			public boolean getBoolean() {
				return true; // shift is down
			}

			public void setBoolean(boolean bool) {
			}
		});
		pact.setControlSet(controlSet);
		JAuxTelemetryButtons buttons = new JAuxTelemetryButtons();
		buttons.getTelemetryControlSupport().setControlSet(controlSet);
		// The buttons' support is what sends the pan and stop datagrams.
		pact.setTelemetryControlSupport(buttons.getTelemetryControlSupport());
		JViewer.telemetryEnabled = true;
		int before = server.log().size();
		try {
			drag(renderer(), 0.5, 0.5, 0.9, 0.5);
			// The stop is awaited first, though sent last. awaitTelemetry scans every line since
			// before, so these checks do not prove the order.
			assertNotNull(awaitTelemetry(before, "#"), "no stop: the release never reached the pan " + server.log().subList(before, server.log().size()));
			// pan right ("6") before the stop
			assertNotNull(awaitTelemetry(before, "6"), "no pan right: " + server.log().subList(before, server.log().size()));
		} finally {
			JViewer.telemetryEnabled = false;
			pact.close();
		}
	}

	@Test
	void draggingOnAZoomedImagePansTheImage() throws Exception {
		final JViewerPanel[] panel = new JViewerPanel[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				panel[0] = ViewerWindow.find(viewer, JViewerPanel.class);
				// At 400 the image exceeds the viewport and can be dragged. It is reset to 100 in
				// finally so later tests see the normal scale.
				panel[0].setScaleFactor(400);
			}
		});
		try {
			// Lets the zoomed layout settle before the drag positions are read.
			robot.waitForIdle();
			final JScrollPane pane = ViewerWindow.find(panel[0], JScrollPane.class);
			drag(pane, 0.75, 0.75, 0.25, 0.25);
			final Point[] view = new Point[1];
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					view[0] = pane.getViewport().getViewPosition();
				}
			});
			// dragging the image up and left by half the pane shows the part below and right
			assertTrue(view[0].x > 0 && view[0].y > 0, "the zoomed image did not move: " + view[0]);
		} finally {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					panel[0].setScaleFactor(100);
				}
			});
		}
	}

	/** The first telemetry datagram logged after line from whose text ends with the given end, or null. */
	private static String awaitTelemetry(int from, String end) throws InterruptedException {
		// Polls every 20 ms for up to 10 s. An empty end matches any telemetry line. from must not
		// exceed the log's size.
		long until = System.currentTimeMillis() + 10000;
		do {
			List<String> log = server.log();
			for (String line : log.subList(from, log.size())) {
				if (line.startsWith("TELEMETRY") && line.endsWith(end)) {
					return line;
				}
			}
			Thread.sleep(20);
		} while (System.currentTimeMillis() < until);
		return null;
	}

	/** The image renderer once the live picture shows. */
	private static Component renderer() throws Exception {
		final Component[] renderer = new Component[1];
		long end = System.currentTimeMillis() + 10000;
		// Polls every 200 ms for up to 10 s. The renderer must be showing video and wider than 100
		// px, so drags land on a laid-out image.
		while (renderer[0] == null && System.currentTimeMillis() < end) {
			Thread.sleep(200);
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					JViewerPanel panel = ViewerWindow.find(viewer, JViewerPanel.class);
					Component c = ViewerWindow.find(viewer, VolatileImageRenderer.class);
					if (panel.isShowingVideo() && c != null && c.isShowing() && c.getWidth() > 100) {
						renderer[0] = c;
					}
				}
			});
		}
		assertNotNull(renderer[0], "no live image on the pane");
		return renderer[0];
	}

	/** Presses button 1 at a point of c (fractions of its size), moves in steps to another, releases. */
	private static void drag(final Component c, double x0, double y0, double x1, double y1) throws Exception {
		final Point[] origin = new Point[1];
		// The screen location is read on the event thread.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				origin[0] = c.getLocationOnScreen();
			}
		});
		int w = c.getWidth(), h = c.getHeight();
		robot.mouseMove(origin[0].x + (int) (x0 * w), origin[0].y + (int) (y0 * h));
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		// Ten moves, each i/10 of the way, so drag events fire instead of one jump. For example,
		// 0.25 to 0.75 on a 400 px width gives 120, 140, ..., 300.
		for (int i = 1; i <= 10; i++) {
			robot.mouseMove(origin[0].x + (int) ((x0 + (x1 - x0) * i / 10) * w), origin[0].y + (int) ((y0 + (y1 - y0) * i / 10) * h));
		}
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		// Waits until the release has been handled before callers check the log.
		robot.waitForIdle();
	}
}
