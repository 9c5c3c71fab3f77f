/*
 * Builds a panel at WARN, logs one INFO and one WARN message before its list is shown, then checks
 * that the list holds only the WARN one.
 */
package uk.org.minerio.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JList;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The activity log (Help menu) lists the program's log messages at or above the level it was
 * opened with, including those logged before it was shown.
 */
@Timeout(10)
class ActivityLogPanelTest {

	/**
	 * Depth-first search for the first JList under the container; returns null if there is none.
	 */
	private static JList<?> list(Container c) {
		for (Component child : c.getComponents()) {
			if (child instanceof JList) {
				return (JList<?>) child;
			}
			if (child instanceof Container) {
				JList<?> found = list((Container) child);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	void showsMessagesAtOrAboveItsLevel() throws Exception {
		ActivityLogPanel panel = new ActivityLogPanel(Level.WARN);
		Logger logger = Logger.getLogger("ActivityLogPanelTest");
		logger.info("routine detail");
		logger.warn("camera 3 lost");

		panel.setInitialListView(true);
		// An empty task run to completion, so anything setInitialListView queued on the event
		// thread has finished before the model is read.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
		ListModel<?> model = list(panel).getModel();
		// One row, because the INFO message is below WARN and is left out.
		assertEquals(1, model.getSize());
		assertTrue(model.getElementAt(0).toString().contains("camera 3 lost"));
	}
}
