package uk.org.minerio.stubs;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import fj.data.Either;
import uk.org.minerio.awt.ViewerConnection;
import uk.org.minerio.control.ControlSet;
import uk.org.minerio.control.Hosts;
import uk.org.minerio.control.ImageSources;
import uk.org.minerio.swing.JViewer;
import uk.org.minerio.swing.NoConnection;

/**
 * A viewer in a frame at 0,0 of the given size for a test, shown on the event thread, that shows
 * cameras of a VideoServerProcess; close() stops the viewer and disposes the frame.
 */
public final class ViewerWindow implements AutoCloseable {

	public final JViewer viewer;
	public final JFrame frame;

	/**
	 * Viewer and frame are built and shown on the event thread; the arrays carry them out.
	 */
	public ViewerWindow(final int width, final int height) throws Exception {
		final JViewer[] v = new JViewer[1];
		final JFrame[] f = new JFrame[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				v[0] = new JViewer();
				f[0] = new JFrame();
				f[0].add(v[0]);
				f[0].setBounds(0, 0, width, height);
				f[0].setVisible(true);
			}
		});
		viewer = v[0];
		frame = f[0];
	}

	/** Connects the pane (1 the first) to the camera of the stand-in; what addConnection returned. */
	public Either<NoConnection, ViewerConnection> show(VideoServerProcess server, int camera, int pane) {
		return viewer.addConnection(ImageSources.fromHostProtocolAndCamera(Hosts.fromString(server.host()), viewer.getProtocol(), camera), pane);
	}

	/** A control set of the viewer, as MineRioObserVer joins them. */
	public ControlSet controlSet() {
		ControlSet controlSet = new ControlSet();
		controlSet.setViewerControl(viewer);
		return controlSet;
	}

	/** The first component of the type below root, depth first; null if none. */
	public static <T extends Component> T find(Container root, Class<T> type) {
		// A match's own children are not searched, and a match deep in an earlier child wins over
		// a later sibling. Hidden components count too.
		for (Component c : root.getComponents()) {
			if (type.isInstance(c)) {
				return type.cast(c);
			}
			if (c instanceof Container) {
				T found = find((Container) c, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	public void close() throws Exception {
		// The viewer is stopped from the calling thread before the frame is disposed on the event
		// thread.
		viewer.stop();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				frame.dispose();
			}
		});
	}
}
